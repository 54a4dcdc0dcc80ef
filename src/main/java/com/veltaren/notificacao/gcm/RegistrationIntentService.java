package com.veltaren.notificacao.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.base.MyApplication;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servico (IntentService) que faz o registro desse aparelho no servidor para consegui receber notificacoes via
 * GCM.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    /**
     * ID da aplicacao MOTOLIVE configurada no Google Cloud Messaging
     */
    private static final String GCM_APP_ID = "YOUR_GCM_SENDER_ID";
    public static final String PREFS_DEVICE = "deviceprefs";
    public static final String PREFS_FIELD_DEVID = "dev_id";
    public static final String PREFS_FIELD_NAME = "name";
    public static final String PREFS_FIELD_REGID = "reg_id";
    public static final String PREFS_FIELD_USER = "user";
    public static final String PREFS_FIELD_ID = "id";
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(GCM_APP_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token obtained");

            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // You should store a boolean that indicates whether the generated token has been
            // sent to your server. If the boolean is false, send the token to your server,
            // otherwise your server should have already received the token.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }


    /**
     * Persist registration to third-party servers.
     *
     * Modify this method to associate the user's GCM registration token with any server-side account
     * maintained by your application.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {



        SharedPreferences device_prefs = getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        long id_user = UserProfileManager.getUserID(this);
        String user_resource_uri =UserProfileManager.getResourceUri(this);

        // Só tentar registrar o user no servidor se houver usuario logado.
        if (id_user != -1) {

            // Dev_ID: Verificar se esse device_id já existe nas preferences
            String dev_id = device_prefs.getString(PREFS_FIELD_DEVID, "");
            if (dev_id.isEmpty()) {
                SharedPreferences.Editor editor = device_prefs.edit();
                dev_id = id_user + "-" + new Date();
                editor.putString(PREFS_FIELD_DEVID, dev_id);
                editor.apply();
            }

            // Dados do device que serão enviados ao servidor
            HashMap<String, String> params = new HashMap<>();
            params.put(PREFS_FIELD_DEVID, dev_id);
            params.put(PREFS_FIELD_NAME, "MT android " + Build.VERSION.SDK_INT + " - " + Build.SERIAL);
            params.put(PREFS_FIELD_REGID, token);
            params.put(PREFS_FIELD_USER, user_resource_uri);

            // envia dados
            RequestQueue queue = MyApplication.getRequestQueue();
            JsonObjectRequest myReq;
            if (UserProfileManager.isActive(this)) {
                myReq = HmacJsonRequest.createAuthenticatedPost(this,
                        "https://api-server.example/gcm/v2/aparelhos/?format=json", params,
                        createMyReqSuccessListener(),
                        createMyReqErrorListener());
            } else {
                myReq = HmacJsonRequest.createPost(this,
                        "https://api-server.example/gcm/v2/aparelhos/?format=json", params,
                        createMyReqSuccessListener(),
                        createMyReqErrorListener());
            }
            if (myReq == null) {
                Log.e("Register Device Error", "ERRO: nao foi possivel criar requisicao para url:https://api-server.example/gcm/v2/aparelhos/?format=json");
            } else {
                //Solicitacao critica. Envia-la com maior timeout (7.5s), certeza dos dados no servidor
                myReq.setRetryPolicy(new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                // Acesso a internet apenas registra o device no Servidor
                queue.add(myReq); // <- envia requisicao para o servidor
            }
        }
    }


    /**
     * @return listener de sucesso da requisicao que inscreve o aparelho no servidor. Ao inscrever com sucesso, ja
     * salva as informações de registro (ID do Aparelho, dado gerado pelo servidor).
     */
    private Response.Listener<JSONObject> createMyReqSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Device RESPONSE OK >>>", response.toString());
                // no json response ha o 'id' do dispositivo, salva no 'device_prefs' do device
                try {
                    if (response.has("id")) {

                        String app_device_id = response.getString("id");
                        Log.d("Device ID OK >>>", app_device_id);
                        SharedPreferences device_prefs = getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = device_prefs.edit();
                        editor.putString(PREFS_FIELD_ID, app_device_id);
                        editor.apply();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Enviando broadcast para qual todas as activities que necessitam do dados (id do aparelho no servidor
                // fecharao o gif de loading.
                Intent registrationComplete = new Intent("registrationComplete");
                LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                }

                // Enviando broadcast para qual todas as activities que necessitam do dados (id do aparelho no servidor
                // fecharao o gif de loading.
                Intent registrationComplete = new Intent("registrationComplete");
                LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
            }
        };
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    public static void unregisterDeviceOnServer(Context context) {
        // Pegar device id para Deletar no servidor!
        SharedPreferences dev_prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        String device_id = dev_prefs.getString(PREFS_FIELD_ID, "");


        if (!device_id.isEmpty()) {
            // Montar url para volley
            String dev_url = "https://api-server.example/gcm/v2/aparelhos/" + device_id + "/";
            Log.d(">> VOLLEY URL ENVIO", dev_url);

            RequestQueue requestQueue = MyApplication.getRequestQueue();
            JsonObjectRequest myReq;

            /**
             * SUCCESS LISTENER
             * Chamado quando o servidor confirma a exclusao do aparelho; a resposta pode vir vazia (null).
             */
            Response.Listener<JSONObject> dev_deleted_listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.d("UnregDev RESPONSE OK >>", response.toString());
                    } else {
                        Log.d("UnregDev RESPONSE OK >>", "delete succeced");
                    }

                    Intent unregistrationComplete = new Intent("unregistrationComplete");
                    context.sendBroadcast(unregistrationComplete);
                }
            };

            /**
             * ERROR LISTENER
             */
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.getMessage() != null) {
                        Log.e("UnregDev ERROR! >>", error.getMessage());
                    }
                    error.printStackTrace();

                    Intent unregistrationFailed = new Intent("unregistrationFailed");
                    context.sendBroadcast(unregistrationFailed);
                }
            };

            // Criar requisicao
            myReq = HmacJsonRequest.createAuthenticatedDelete(context, dev_url, dev_deleted_listener, errorListener);
            if (myReq != null) {
                // Enviar requisicao para o servidor
                requestQueue.add(myReq);
            }
        }
    }
}
