/*
 * Receives push messages and parses the JSON in their "msg" field into a Notificacao. When
 * notifications are enabled, it sends that Notificacao on as an ordered broadcast that only this
 * app's package can receive. The enabled flag lives in the private "notificacaoprefs" preferences
 * file. The static enable and disable methods write that flag, and onMessageReceived reads it
 * through isEnabledNotifications, so a change applies from the next message on.
 */
package com.veltaren.notificacao.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veltaren.notificacao.gcm.models.Notificacao;

/**
 * Servico que trata as mensagens push recebidas via GCM.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    public static final String PREFS_NOTIFICACAO = "notificacaoprefs";
    public static final String PREFS_FIELD_ENABLED = "enabled";


    @Override
    public void onMessageReceived(String from, Bundle data) {

        // A bundle without "msg" gives null here, and Gson returns null for null text, so the
        // message is dropped by the check below instead of failing.
        String message = data.getString("msg");
        Log.d(TAG, "pu From: " + from);
        Log.d(TAG, "pu Message: " + message);
        Log.d(TAG, "pu data: " + data);

        GsonBuilder builder = new GsonBuilder();
        // Date fields in the JSON must match this pattern, with no time zone or milliseconds; text
        // in any other form makes parsing fail.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = builder.create();
        Notificacao notificacao = gson.fromJson(message, Notificacao.class);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }


        if (notificacao != null && isEnabledNotifications(this)) {
            sendNotification(notificacao);
        }

    }

    private void sendNotification(Notificacao notificacao) {
        // The action comes from a string resource, and setPackage keeps the broadcast inside this
        // app, so only its own receivers for that action get it.
        Intent intent = new Intent(getString(R.string.gcm_nofitication_broadcast_id));
        intent.setPackage(getPackageName());
        Log.d("<*> GCM_BROADCAST ID", getString(R.string.gcm_nofitication_broadcast_id));
        Log.d(">> NOtif tipo", String.valueOf(notificacao.getType()));
        Log.d(">> NOtif title", String.valueOf(notificacao.getTitle()));
        Log.d(">> NOtif msg", String.valueOf(notificacao.getMsg()));
        if (notificacao.getType() != null) {
            intent.putExtra("notificacao_tipo", notificacao.getType());
        }
        intent.putExtra("notificacao_title", notificacao.getTitle());
        intent.putExtra("notificacao_msg", notificacao.getMsg());
        // Object and extras travel as their toString text, so receivers must parse them back; when
        // they are absent the extra is left unset.
        if (notificacao.getObject() != null) {
            intent.putExtra("notificacao_obj", notificacao.getObject().toString());
        }
        if (notificacao.getExtras() != null) {
            intent.putExtra("notificacao_extras", notificacao.getExtras().toString());
        }

        // Vai jogar a notificacao para quem estiver 'ouvindo' o broadcast, e se ninguem estiver, ignora.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        // Ordered delivery runs receivers one at a time by priority. A null permission means
        // receivers need none, and if no receiver is registered the broadcast is simply lost.
        sendOrderedBroadcast(intent, null);
    }


    public static void enableNotifications(Context context) {
        Log.d(">> Notifications", "ENABLE notifications");
        SharedPreferences settings = context.getSharedPreferences(PREFS_NOTIFICACAO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_FIELD_ENABLED, true);
        editor.apply();
    }

    public static void disableNotifications(Context context) {
        Log.d(">> Notifications", "DISABLE notifications");
        SharedPreferences settings = context.getSharedPreferences(PREFS_NOTIFICACAO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_FIELD_ENABLED, false);
        editor.apply();
    }

    public static boolean isEnabledNotifications(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NOTIFICACAO, Context.MODE_PRIVATE);
        // Defaults to true, so notifications stay on until disableNotifications has been called.
        return settings.getBoolean(PREFS_FIELD_ENABLED, true);
    }
}
