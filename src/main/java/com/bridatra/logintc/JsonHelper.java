/*
 * Parses JSON text by reading its first value with a tokenizer and casting it to an object or
 * array, so a value of the other kind throws ClassCastException.
 */
package com.bridatra.logintc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class JsonHelper {

    private JsonHelper() {}

    public static JSONObject getJson(String str) throws JSONException {
        return (JSONObject) new JSONTokener(str).nextValue();
    }

    public static JSONArray getJsonArray(String str) throws JSONException {
        return (JSONArray) new JSONTokener(str).nextValue();
    }

}
