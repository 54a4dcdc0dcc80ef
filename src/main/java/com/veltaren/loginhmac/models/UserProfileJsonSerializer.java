/*
 * Gson adapter for UserProfile that handles its nested user object apart from the other fields.
 * Both directions use a private Gson with no UserProfile adapter registered, so they never
 * re-enter this class. That Gson reads and writes dates as yyyy-MM-dd'T'HH:mm:ss.
 */
package com.veltaren.loginhmac.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads and writes the nested "user" object of a profile into its User.
 */
public class UserProfileJsonSerializer implements JsonSerializer<UserProfile>, JsonDeserializer<UserProfile> {

    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    @Override
    public UserProfile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        UserProfile userProfile = gson.fromJson(json, UserProfile.class);
        JsonObject jsonObject = json.getAsJsonObject();
        // Without a "user" key, the profile keeps whatever the plain parse left in its user field.
        if (jsonObject.has("user")) {
            userProfile.setUsuario(gson.fromJson(jsonObject.get("user"), User.class));
        }
        return userProfile;
    }

    @Override
    public JsonElement serialize(UserProfile src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = gson.toJsonTree(src).getAsJsonObject();
        // The user field, under the name the plain Gson gives it, is dropped and written again
        // under "user"; a null user becomes JSON null.
        jsonObject.remove("mUser");
        jsonObject.add("user", gson.toJsonTree(src.getUsuario()));
        return jsonObject;
    }
}
