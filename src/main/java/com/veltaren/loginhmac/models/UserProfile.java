/*
 * Holds the profile of a logged-in user, pairing a User with contact details, identity numbers,
 * vehicle data, image paths and a licence expiry date. The fields are filled from server JSON
 * through UserProfileManager's Gson, which uses the @SerializedName keys shown, or rebuilt from
 * saved preferences. The public constants are image size limits and the form field names used when
 * posting profile data. Some of those form names differ from the JSON keys, such as "nome" against
 * "first_name", so the two sets are not interchangeable.
 */
package com.veltaren.loginhmac.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserProfile {


    /**
     * The maximum width and height are both 320 for an uploaded profile image.
     */
    public static final int UPLOAD_IMAGEM_MAX_WIDTH = 320;
    public static final int UPLOAD_IMAGEM_MAX_HEIGHT = 320;

    /**
     * These are the form field keys for posted values, and they are kept apart from the JSON keys
     * on the fields below.
     */
    public static final String POST_FIELD_FIRST_NAME = "nome";
    public static final String POST_FIELD_LAST_NAME = "ultimo_nome";
    public static final String POST_FIELD_EMAIL = "email";
    public static final String POST_FIELD_PASSWORD = "senha";
    public static final String POST_FIELD_OLD_PASSWORD = "old_password";
    public static final String POST_FIELD_NEW_PASSWORD = "new_password";
    public static final String POST_FIELD_TELEFONE = "telefone";
    public static final String POST_FIELD_CIDADE= "cidade";
    public static final String POST_FIELD_ESTADO= "estado";
    public static final String POST_FIELD_IMAGEM = "imagem";
    public static final String POST_FIELD_RG = "rg";
    public static final String POST_FIELD_CPF = "cpf";
    public static final String POST_FIELD_CNH = "cnh";
    public static final String POST_FIELD_CNH_IMAGEM= "cnh_imagem";
    public static final String POST_FIELD_RENAVAN = "renavan";
    public static final String POST_FIELD_RENAVAN_IMAGEM= "renavan_imagem";
    public static final String POST_FIELD_MODELO_MOTO = "moto_modelo";
    public static final String POST_FIELD_PLACA_MOTO = "moto_placa";
    public static final String POST_FIELD_ALVARA_IMAGEM= "alvara_imagem";

    @Expose
    @SerializedName("id")
    private Long mId;

    private User mUser=null;

    @Expose
    @SerializedName("telefone")
    private String mTelefone;

    @Expose
    @SerializedName("cidade")
    private String mCidade;

    @Expose
    @SerializedName("estado")
    private String mEstado;

    /**
     * When the profile is rebuilt from preferences, this is set to -1 if no "conta_id" has been
     * stored.
     */
    @Expose
    @SerializedName("conta_id")
    private Long mContaId;

    /**
     * The image and thumbnail paths start empty so that they are never null before parsing or
     * setting.
     */
    @Expose
    @SerializedName("imagem")
    private String mImagem="";

    @Expose
    @SerializedName("thumbnail")
    private String mThumbnail="";

    @Expose
    @SerializedName("rg")
    private String mRg;

    @Expose
    @SerializedName("cpf")
    private String mCpf;

    @Expose
    @SerializedName("cnh")
    private String mCnh;

    @Expose
    @SerializedName("renavan")
    private String mRenavan;

    @Expose
    @SerializedName("moto_modelo")
    private String mModelo_moto;

    @Expose
    @SerializedName("moto_placa")
    private String mPlaca_moto;

    /**
     * UserProfileManager saves this value as text in the pattern "yyyy-MM-dd'T'HH:mm:ss", or as an
     * empty string when it is null.
     */
    @Expose
    @SerializedName("data_limite_licenca")
    private Date mDataLimiteLicenca;

    /**
     * The three document image paths start empty, so they are stored as "" unless they are filled
     * in.
     */
    @Expose
    @SerializedName("cnh_imagem")
    private String mCnhImagem="";

    @Expose
    @SerializedName("renavan_imagem")
    private String mRenavanImagem="";

    @Expose
    @SerializedName("alvara_imagem")
    private String mAlvaraImagem="";

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    /**
     * This getter returns null until setUsuario has been called.
     */
    public User getUsuario() {
        return mUser;
    }

    public void setUsuario(User usuario) {
        mUser = usuario;
    }

    public String getTelefone() {
        return mTelefone;
    }

    public void setTelefone(String telefone) {
        mTelefone = telefone;
    }

    public String getCidade() {
        return mCidade;
    }

    public void setCidade(String cidade) {
        mCidade = cidade;
    }

    public String getEstado() {
        return mEstado;
    }

    public void setEstado(String estado) {
        mEstado = estado;
    }

    public Long getContaId() {
        return mContaId;
    }

    public void setContaID(Long contaID) {
        mContaId = contaID;
    }


    public String getImagem() {
        return mImagem;
    }

    public String getRg() {
        return mRg;
    }

    public void setRg(String rg) {
        mRg = rg;
    }

    public String getCpf() {
        return mCpf;
    }

    public void setCpf(String cpf) {
        mCpf = cpf;
    }

    public String getCnh() {
        return mCnh;
    }

    public void setCnh(String cnh) {
        mCnh = cnh;
    }

    public String getRenavan() {
        return mRenavan;
    }

    public void setRenavan(String renavan) {
        mRenavan = renavan;
    }

    public String getModeloMoto() {
        return mModelo_moto;
    }

    public void setModeloMoto(String modelo) {
        mModelo_moto = modelo;
    }

    public String getPlacaMoto() {
        return mPlaca_moto;
    }

    public void setPlacaMoto(String placa) {
        mPlaca_moto = placa;
    }

    public void setImagem(String imagem) {
        mImagem = imagem;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public Date getDataLimiteLicenca() {
        return mDataLimiteLicenca;
    }

    public void setDataLimiteLicenca(Date dataLimiteLicenca) {
        mDataLimiteLicenca = dataLimiteLicenca;
    }

    public String getCnhImagem() {
        return mCnhImagem;
    }

    public void setCnhImagem(String cnhImagem) {
        mCnhImagem = cnhImagem;
    }

    public String getRenavanImagem() {
        return mRenavanImagem;
    }

    public void setRenavanImagem(String renavanImagem) {
        mRenavanImagem = renavanImagem;
    }

    public String getAlvaraImagem() {
        return mAlvaraImagem;
    }

    public void setAlvaraImagem(String alvaraImagem) {
        mAlvaraImagem = alvaraImagem;
    }



}
