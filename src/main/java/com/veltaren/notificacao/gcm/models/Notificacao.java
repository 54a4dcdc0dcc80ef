/*
 * Holds one push notification's type, title, message and two JSON payloads. The payload getters
 * return null for both a missing and a JSON-null value. `parseExtras` turns a string into a JSON
 * object, falling back to an empty object.
 */
package com.veltaren.notificacao.gcm.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class Notificacao {

    private String type;
    private String title;
    private String msg;
    private JsonElement object;
    private JsonElement extras;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * A JSON null counts as absent, so callers only need one null check.
     */
    public JsonElement getObject() {
        return object == null || object.isJsonNull() ? null : object;
    }

    public JsonElement getExtras() {
        return extras == null || extras.isJsonNull() ? null : extras;
    }

    /**
     * Returns an empty `JsonObject` in three cases: null input, text that parses to something
     * other than an object (an array, say), or malformed text, whose parse error is only printed.
     */
    public static JsonObject parseExtras(String extras) {
        if (extras != null) {
            try {
                JsonElement element = JsonParser.parseString(extras);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return new JsonObject();
    }
}
