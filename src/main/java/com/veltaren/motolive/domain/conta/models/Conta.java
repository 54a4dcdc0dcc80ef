/*
 * Holds an account's id, image, phone and thumbnail, and converts it to and from JSON with Gson.
 * parse, toJson and toJsonElement each build a fresh Gson with a fixed date format and
 * ContaJsonSerializer registered for Conta, so that adapter governs the JSON shape. The attached
 * User has no serialization annotations.
 */
package com.veltaren.motolive.domain.conta.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veltaren.loginhmac.models.User;

public class Conta {


    @Expose
    @SerializedName("id")
    private Long mId;

    private User mUser;


    @Expose
    @SerializedName("imagem")
    private String mImagem = "";

    @Expose
    @SerializedName("telefone")
    private String mTelefone = "";


    @Expose
    @SerializedName("thumbnail")
    private String mThumbnail = "";



    public Conta () {
        mUser = null;
        mImagem = "";
        mTelefone = "";
        mThumbnail = "";
    }


    public Long getId() {
        return mId;
    }

    public void setId(Long id) {

        this.mId = id;
    }



    public static Conta parse(final String jsonString) {

        // Null or empty input returns null, not an empty Conta, so callers must check the result.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        return getGsonInstance().fromJson(jsonString, Conta.class);
    }

    public String toJson() {
        return getGsonInstance().toJson(this, Conta.class);
    }


    public JsonElement toJsonElement() {
        return getGsonInstance().toJsonTree(this, Conta.class);
    }

    /**
     * Builds a new Gson on every call; no instance is cached.
     */
    private static Gson getGsonInstance() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gsonBuilder.registerTypeAdapter(Conta.class, new ContaJsonSerializer());

        return gsonBuilder.create();
    }


    public User getUsuario() {
        return mUser;
    }
    public void setUsuario(User usuario) {
        this.mUser = usuario;
    }


    public String getImagem() {
        return mImagem;
    }
    public void setImagem(String imagem) {
        this.mImagem = imagem;
    }

    public String getThumbnail() {
        return mThumbnail;
    }
    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }


    public String getmTelefone() {
        return mTelefone;
    }

    public void setmTelefone(String mTelefone) {
        this.mTelefone = mTelefone;
    }


}
