/*
 * Gson adapter for Conta that reads and writes its nested user object in a separate step. Its own
 * Gson skips every field without @Expose, on Conta and User alike, and has no Conta adapter
 * registered, so calling it from here does not recurse.
 */
package com.veltaren.motolive.domain.conta.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.veltaren.loginhmac.models.User;

import java.lang.reflect.Type;

/**
 * Conta's exposed fields go through a plain Gson; its nested "user" object maps to the User field.
 */
public class ContaJsonSerializer implements JsonSerializer<Conta>, JsonDeserializer<Conta> {

    private static final String FIELD_USER = "user";

    private final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public Conta deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Conta conta = mGson.fromJson(json, Conta.class);
        // A missing "user" key gives a null element, which Gson turns into a null user.
        conta.setUsuario(mGson.fromJson(json.getAsJsonObject().get(FIELD_USER), User.class));
        return conta;
    }

    @Override
    public JsonElement serialize(Conta src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = mGson.toJsonTree(src, Conta.class).getAsJsonObject();
        // User is written with the same @Expose filter, so its unannotated fields never appear in
        // the output.
        json.add(FIELD_USER, mGson.toJsonTree(src.getUsuario(), User.class));
        return json;
    }
}
