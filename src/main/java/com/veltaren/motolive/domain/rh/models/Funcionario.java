/*
 * Sends a worker's geolocation to the server and models the worker's profile for Gson.
 * sendLocationToServer builds a PATCH to the resource of the user id held by UserProfileManager,
 * with the geolocation as its only field, and queues it through MyApplication. The result is
 * reported to the given listener. isUserActive chooses the authenticated or the plain PATCH
 * builder from HmacJsonRequest, and the response handling is the same in both cases. The instance
 * fields map to the server's JSON names through @SerializedName.
 */
package com.veltaren.motolive.domain.rh.models;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.domain.rh.listeners.FuncionarioSendLocationListener;

import java.util.HashMap;

import org.json.JSONObject;

public class Funcionario {

	/**
	 * Placed after the base URL and followed by the user id and a trailing slash.
	 */
	public static final String API_PATH = "funcionario/";


	public static final String PREFS_FUNCIONARIO = "funcionarioprefs";
	public static final String PREFS_FIELD_OCUPADO = "ocupado";

	public static final String POST_FIELD_GEOLOCATION = "geolocation";

	//DISPONIVEL - S -> Sim
	public static final String SITUACAO_DISPONIVEL = "S";
	//DISPONIVEL - N -> Não
	public static final String SITUACAO_OCUPADO = "N";
	public static final String POST_FIELD_SITUACAO = "situacao";

	/**
	 * Defaults isUserActive to true, so this overload always sends the authenticated request.
	 */
	public static void sendLocationToServer(final Context ctx, String geolocation,
											final FuncionarioSendLocationListener listener) {
		sendLocationToServer(ctx, geolocation, listener, true);
	}

	public static void sendLocationToServer(final Context ctx, String geolocation,
											final FuncionarioSendLocationListener listener, boolean isUserActive) {
		// The path ends in the user id and a slash, for example funcionario/42/ for id 42.
		String url = "https://api.example/api/v1/" +
				Funcionario.API_PATH + UserProfileManager.getUserID(ctx) + "/";

		HashMap<String, String> postParams = new HashMap<>();

		postParams.put(Funcionario.POST_FIELD_GEOLOCATION, geolocation);

		JsonObjectRequest myReq;
		if(isUserActive) {
			myReq = HmacJsonRequest.createAuthenticatedPatch(ctx,
					url,
					postParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d(">> UPDATE GEOLOC", "Success");
							// A null body is reported as an empty string, so on success the
							// listener always gets non-null text.
							String responseText = (response != null ? response.toString() : "");
							listener.callbackUpdateLocation(true, responseText);
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							Log.e(">> UPDATE GEOLOC", "error: " + error.getMessage());
							// The message passed on can be null, since Throwable.getMessage may
							// return null.
							listener.callbackUpdateLocation(false, error.getMessage());
						}
					}
			);
		}  else {
			// Unauthenticated variant whose callbacks match the branch above.
			myReq = HmacJsonRequest.createPatch(ctx,
					url,
					postParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d(">> UPDATE GEOLOC", "Success");
							String responseText = (response != null ? response.toString() : "");
							listener.callbackUpdateLocation(true, responseText);
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							Log.e(">> UPDATE GEOLOC", "error: " + error.getMessage());
							listener.callbackUpdateLocation(false, error.getMessage());
						}
					}
			);
		}

		// If the builder returns null, nothing is sent and the listener is never called.
		if (myReq != null) {
			// 5000 ms initial timeout, up to 3 retries and a backoff multiplier of 1.0, so each
			// retry also waits 5000 ms. A single PATCH may reach the server up to four times.
			myReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
			MyApplication.addToRequestQueue(myReq);
		}

	}


	@Expose
	@SerializedName("id")
	private Long mId;

	@Expose
	@SerializedName("first_name")
	private String mFirstName = "";

	@Expose
	@SerializedName("last_name")
	private String mLastName = "";

	@Expose
	@SerializedName("moto_modelo")
	private String mMotoModelo = "";

	@Expose
	@SerializedName("moto_placa")
	private String mMotoPlaca = "";

	@Expose
	@SerializedName("telefone")
	private String mTelefone = "";


	@Expose
	@SerializedName("imagem")
	private String mImagem = "";


	@Expose
	@SerializedName("thumbnail")
	private String mThumbnail = "";


	public Long getId() {
		return mId;
	}

	public void setId(Long id) {

		this.mId = id;
	}


	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}


	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}


	/**
	 * Joins the non-empty names with a space. First "A" and last "B" give "A B", only "A" gives "A
	 * " with a trailing space, and both empty give "". Both fields must be non-null, because
	 * equals is called on them.
	 */
	public String getSocialName() {
		String social_name = "";
		if (!mFirstName.equals("")) {
			social_name += mFirstName + " ";
		}
		if (!mLastName.equals("")) {
			social_name += mLastName;
		}
		return social_name;
	}


	public String getMotoModelo() {
		return mMotoModelo;
	}

	public void setMotoModelo(String motoModelo) {
		this.mMotoModelo = motoModelo;
	}


	public String getMotoPlaca() {
		return mMotoPlaca;
	}

	public void setMotoPlaca(String motoPlaca) {
		this.mMotoPlaca = motoPlaca;
	}


	public String getTelefone() {
		return mTelefone;
	}

	public void setTelefone(String telefone) {
		this.mTelefone = telefone;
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


}
