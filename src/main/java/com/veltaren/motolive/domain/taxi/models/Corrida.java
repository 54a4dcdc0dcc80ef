/*
 * Model of a ride as the server sends it, read from and written to JSON by a Gson that uses
 * yyyy-MM-dd'T'HH:mm:ss for dates and hands the nested account to ContaJsonSerializer. parse and
 * toJson each build a fresh Gson through getGsonInstance, so calls share no state.
 * getSituacaoVerboseName maps the server's state codes to localized strings for display.
 */
package com.veltaren.motolive.domain.taxi.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veltaren.motolive.R;
import com.veltaren.motolive.domain.conta.models.Conta;
import com.veltaren.motolive.domain.conta.models.ContaJsonSerializer;

import java.util.Date;

public class Corrida {

    @Expose
    @SerializedName("id")
    private Long mId;

    @Expose
    @SerializedName("conta")
    private Conta mConta;

    @Expose
    @SerializedName("data_de_cadastro")
    private Date mDataDeCadastro;

    /**
     * The string fields start as "", so a key missing from the JSON leaves an empty string rather
     * than null, because Gson builds the object through its default constructor.
     */
    @Expose
    @SerializedName("situacao")
    private String mSituacao = "";

    @Expose
    @SerializedName("origem_geolocation")
    private String mOrigemGeolocation = "";

    @Expose
    @SerializedName("origem_address")
    private String mOrigemAddress = "";

    @Expose
    @SerializedName("origem_cidade")
    private String mOrigemCidade = "";

    @Expose
    @SerializedName("descricao")
    private String mDescricao = "";

    @Expose
    @SerializedName("descricao_destino")
    private String mDescricaoDestino = "";


    public static Corrida parse(final String jsonString) {

        // Both null and "" give null without reaching Gson.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        return getGsonInstance().fromJson(jsonString, Corrida.class);
    }

    public String toJson() {
        return getGsonInstance().toJson(this, Corrida.class);
    }

    private static Gson getGsonInstance() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Only Conta has a custom adapter; the other fields use Gson's reflective mapping with
        // their @SerializedName keys.
        gsonBuilder.registerTypeAdapter(Conta.class, new ContaJsonSerializer());

        return gsonBuilder.create();
    }


    public Long getId() {
        return mId;
    }

    public Conta getConta() {
        return mConta;
    }

    public Date getDataDeCadastro() {
        return mDataDeCadastro;
    }

    public String getOrigem_geolocation() {
        return mOrigemGeolocation;
    }

    public String getOrigem_address() {
        return mOrigemAddress;
    }

    public String getOrigem_cidade() {
        return mOrigemCidade;
    }

    public String getDescricao() {
        return mDescricao;
    }

    public String getDescricaoDestino() {
        return mDescricaoDestino;
    }

    /**
     * Unknown states are shown as they came from the server.
     */
    public String getSituacaoVerboseName(Context context) {
        // Matching is exact and case-sensitive, so "Aceita" or " aceita" falls to the default and
        // is shown raw.
        switch (mSituacao) {
            case "solicitada": return context.getString(R.string.situacao_solicitada);
            case "sem_taxista": return context.getString(R.string.situacao_sem_taxista);
            case "aceita": return context.getString(R.string.situacao_aceita);
            case "uscancelada": return context.getString(R.string.situacao_uscancelada);
            case "mtcancelada": return context.getString(R.string.situacao_mtcancelada);
            case "mtfinalizada": return context.getString(R.string.situacao_mtfinalizada);
            default: return mSituacao;
        }
    }
}
