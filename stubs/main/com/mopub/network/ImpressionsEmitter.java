/* Stand-in for the MoPub SDK: hands each impression to the registered listeners. */
package com.mopub.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class ImpressionsEmitter {
    private static final Set<ImpressionListener> listeners = new LinkedHashSet<ImpressionListener>();

    public static void addListener(ImpressionListener listener) {
        listeners.add(listener);
    }

    /**
     * An impression of the ad unit: its data goes to every listener.
     */
    public static void send(String adUnitId) {
        ImpressionData data;
        try {
            data = new ImpressionData(new JSONObject().put("adunit_id", adUnitId).put("id", UUID.randomUUID().toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (ImpressionListener listener : listeners) {
            listener.onImpression(adUnitId, data);
        }
    }
}
