/*
 * Stand-in for the MoPub SDK: the data of one impression, as JSON naming its ad unit and an
 * impression ID. Two reports of the same impression are equal.
 */
package com.mopub.network;

import org.json.JSONObject;

public class ImpressionData {
    private final JSONObject json;

    public ImpressionData(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJsonRepresentation() {
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ImpressionData && json.toString().equals(((ImpressionData) other).json.toString());
    }

    @Override
    public int hashCode() {
        return json.toString().hashCode();
    }
}
