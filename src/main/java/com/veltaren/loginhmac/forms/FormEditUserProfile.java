/*
 * Collects profile fields for a create or edit request in a map keyed by the
 * UserProfile.POST_FIELD_* names. Each setter overwrites its key, so calling one twice keeps the
 * last value. Images are stored already encoded, and toPostParams hands out a copy of the map.
 */
package com.veltaren.loginhmac.forms;

import android.graphics.Bitmap;
import android.util.Base64;

import com.veltaren.loginhmac.models.UserProfile;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Profile fields named by UserProfile.POST_FIELD_*; images go as base64 JPEG.
 */
public class FormEditUserProfile {
    /**
     * Protected so the signup form can add the password under its own key.
     */
    protected HashMap<String, String> mFields = new HashMap<>();

    public FormEditUserProfile(String email, String telefone, String firstName) {
        mFields.put(UserProfile.POST_FIELD_EMAIL, email);
        mFields.put(UserProfile.POST_FIELD_TELEFONE, telefone);
        mFields.put(UserProfile.POST_FIELD_FIRST_NAME, firstName);
    }

    public void setLastName(String lastName) { mFields.put(UserProfile.POST_FIELD_LAST_NAME, lastName); }

    public void setCidade(String cidade) { mFields.put(UserProfile.POST_FIELD_CIDADE, cidade); }

    public void setmEstado(String estado) { mFields.put(UserProfile.POST_FIELD_ESTADO, estado); }

    public void setmRg(String rg) { mFields.put(UserProfile.POST_FIELD_RG, rg); }

    public void setmCpf(String cpf) { mFields.put(UserProfile.POST_FIELD_CPF, cpf); }

    public void setmCnh(String cnh) { mFields.put(UserProfile.POST_FIELD_CNH, cnh); }

    public void setmRenavan(String renavan) { mFields.put(UserProfile.POST_FIELD_RENAVAN, renavan); }

    public void setmMotoModelo(String modelo) { mFields.put(UserProfile.POST_FIELD_MODELO_MOTO, modelo); }

    public void setmMotoPlaca(String placa) { mFields.put(UserProfile.POST_FIELD_PLACA_MOTO, placa); }

    public void setImagem(Bitmap imagem) { mFields.put(UserProfile.POST_FIELD_IMAGEM, toBase64(imagem)); }

    public void setCnhImagem(Bitmap imagem) { mFields.put(UserProfile.POST_FIELD_CNH_IMAGEM, toBase64(imagem)); }

    public void setRenavanImagem(Bitmap imagem) { mFields.put(UserProfile.POST_FIELD_RENAVAN_IMAGEM, toBase64(imagem)); }

    public void setAlvaraImagem(Bitmap imagem) { mFields.put(UserProfile.POST_FIELD_ALVARA_IMAGEM, toBase64(imagem)); }

    public HashMap<String, String> toPostParams() {
        // A new map on each call, so setters used after a request is built don't change that
        // request's body.
        return new HashMap<>(mFields);
    }

    private static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 JPEG, then base64 with NO_WRAP so the string has no line breaks inside the
        // JSON value; base64 grows the data by a third, e.g. 300000 JPEG bytes become 400000
        // characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
