package com.veltaren.motolive.notificacao;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.MainActivity;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;

public class NotificationReceiver extends BroadcastReceiver {

    private static final int NOTIFY_ME_ID=1337;
    @Override
    public void onReceive(Context context, Intent intent) {

        if (UserProfileManager.getUserProfile(context) == null)
            return;

        notifyUser(context, intent);

    }

    public static void notifyUser(Context context, Intent intent) {
        // Notificação que deve ser mostrada ao usuário
        String  notif_msg = "";
        if (intent.hasExtra("notificacao_msg")) {
            // Pega do pacote e seta a mensagem para o broadcast
            notif_msg = intent.getStringExtra("notificacao_msg");
        }
        Log.d("<*> BROADCAST NOTIF", "onNotificationReceive " + notif_msg);

        Intent start_app_intent = new Intent(context, MainActivity.class);
        start_app_intent.putExtras(intent.getExtras());
        start_app_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFY_ME_ID,
                start_app_intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Agora vamos verificar o tipo de notificacao que está sendo recebida, pois se for de uma
        // corrida, então o App deve ser iniciado automaticamente para que a corrida possa ser aceita.
        if (intent.hasExtra("notificacao_tipo")) {
            if (intent.getStringExtra("notificacao_tipo").equals(NotificacaoCorrida.TIPO_CORRIDA_SOLICITADA)) {
                // Chama a atividade automaticamente
                context.startActivity(start_app_intent);

                return;
            }
            else {
                // Se o usuário foi inativado pelo administrador do sistema, um logout deverá ser feito na aplicação.
                if (intent.getStringExtra("notificacao_tipo").equals(NotificacaoUsuario.TIPO_USUARIO_INATIVADO)) {
                    // Call Logout
                    LoginHmac.logout(context);

                    // Check if the activity is running
                    if (MyApplication.isActivityVisible()) {
                        context.startActivity(start_app_intent);
                    }

                    return;
                }
                else if (intent.getStringExtra("notificacao_tipo").equals(NotificacaoUsuario.TIPO_USUARIO_ATIVADO)) {
                    // Atualiza a informação
                    UserProfileManager.setActive(context, true);

                    // Check if the activity is running
                    if (MyApplication.isActivityVisible()) {
                        context.startActivity(start_app_intent);

                        return;
                    }
                }
            }
        }

        // Agora, se não for uma corrida, então será notificado ao usuario
        Uri notificationSound = Uri.parse("android.resource://com.veltaren.motolive/raw/notificationsound");
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notif_msg)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setVibrate(new long[] { 0, 500, 110, 500, 110, 450, 110, 200, 110,
                            170, 40, 450, 110, 200, 110, 170, 40, 500})
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFY_ME_ID, notificationBuilder.build());
    }
}
