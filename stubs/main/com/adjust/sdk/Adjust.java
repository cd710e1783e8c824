/*
 * Stand-in for the Adjust attribution SDK (its servers can't be reached from here): it logs what
 * the game hands it under the tag "Adjust".
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Adjust {
    public static void setPushToken(String token, Context context) {
        Log.i("Adjust", "setPushToken: " + token);
    }

    public static void trackAdRevenue(String source, JSONObject payload) {
        Log.i("Adjust", "trackAdRevenue " + source + ": " + payload);
    }
}
