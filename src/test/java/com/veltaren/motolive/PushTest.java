/*
 * Checks how pushes are handled. If a screen is in front, that screen takes the push;
 * MyApplication.activityPaused() simulates having none. Without a screen, most pushes become
 * notifications whose tap opens MainActivity, but a new ride opens the app at once. Activation
 * pushes log an inactive driver out or mark an approved one active. The tests also cover pushes
 * missing fields, the disable switch, Notificacao.parseExtras, and device registration through
 * RegistrationIntentService.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.activities.CorridaActivity;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.notificacao.gcm.MyGcmListenerService;
import com.veltaren.notificacao.gcm.RegistrationIntentService;
import com.veltaren.notificacao.gcm.models.Notificacao;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class PushTest extends AppTestBase {

    private List<Notification> notificacoes() {
        // Every notification posted so far, as recorded by the shadow notification manager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void esquecerAbertas() {
        while (nextStarted() != null) ;
    }

    @Test
    public void screenInFrontHandlesThePush() {
        login(ATIVO, ATIVO_SENHA);
        CorridaListActivity lista = launch(CorridaListActivity.class);
        esquecerAbertas();
        JsonObject corrida = server.novaCorrida();
        // With the list in front, a ride push starts CorridaActivity with the ride object and
        // finishes the list.
        push(corrida.getAsJsonObject("push"));
        Intent aberta = nextStarted();
        assertEquals(CorridaActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals(corrida.get("id").getAsLong(),
                Notificacao.parseExtras(aberta.getStringExtra("notificacao_obj")).get("id").getAsLong());
        assertTrue(lista.isFinishing());
        assertNull(nextStarted()); // the screen took it: the receiver never opened the app
        assertTrue(notificacoes().isEmpty());
    }

    @Test
    public void noScreenInFrontNotifiesOrOpensTheApp() {
        login(ATIVO, ATIVO_SENHA);
        // Marks the app as having no screen in front, which sends pushes to the notification path.
        MyApplication.activityPaused();
        JsonObject corrida = server.novaCorrida();
        // A customer cancellation becomes a notification. Its tap intent targets MainActivity and
        // keeps the push type.
        push(server.cancelarPeloCliente(corrida.get("id").getAsLong()));
        assertNull(nextStarted());
        Notification n = notificacoes().get(0);
        assertEquals("O cliente cancelou a corrida", shadowOf(n).getContentText().toString());
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals("corrida_uscancelada", toque.getStringExtra("notificacao_tipo"));
        long outra = server.novaCorrida().get("id").getAsLong(); // a second one before the first is tapped
        push(server.cancelarPeloCliente(outra));
        // The newest notification carries the second cancellation's ride id.
        Intent ultimo = shadowOf(notificacoes().get(notificacoes().size() - 1).contentIntent).getSavedIntent();
        assertEquals(outra, Notificacao.parseExtras(ultimo.getStringExtra("notificacao_obj")).get("id").getAsLong());

        push(server.novaCorrida().getAsJsonObject("push")); // a ride opens the app at once
        Intent aberta = nextStarted();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals("corrida", aberta.getStringExtra("notificacao_tipo"));
        // One notification remains in total: the second cancellation's, since it carries that id.
        // The ride push that opened the app adds none.
        assertEquals(1, notificacoes().size());
    }

    @Test
    public void receiverLogsOutInactivatedAndMarksActivatedDriver() {
        login(ATIVO, ATIVO_SENHA);
        MyApplication.activityPaused();
        // An inactivation push logs the driver out: the profile is cleared, and no screen or
        // notification appears.
        push(server.ativar(ATIVO, false).getAsJsonObject("push"));
        assertNull(UserProfileManager.getUserProfile(app));
        assertNull(nextStarted());
        assertTrue(notificacoes().isEmpty());

        login(INATIVO, INATIVO_SENHA);
        // The inactive driver starts unmarked. The activation push marks the profile active and
        // posts the approval notification.
        assertFalse(UserProfileManager.isActive(app));
        push(server.ativar(INATIVO, true).getAsJsonObject("push"));
        assertTrue(UserProfileManager.isActive(app));
        assertNull(nextStarted());
        assertEquals("Seu cadastro foi aprovado.", shadowOf(notificacoes().get(0)).getContentText().toString());

        launch(CorridaListActivity.class); // the screen in front hands it on: logged out and the app reopened
        esquecerAbertas();
        push(server.ativar(INATIVO, false).getAsJsonObject("push"));
        assertNull(UserProfileManager.getUserProfile(app));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        JsonObject aviso = new JsonObject(); // without a session nothing is shown
        aviso.addProperty("type", "aviso");
        aviso.addProperty("title", "Aviso");
        aviso.addProperty("msg", "Manutenção programada");
        push(aviso);
        // Still only the approval notification: the notice pushed after logout shows nothing.
        assertEquals(1, notificacoes().size());
    }

    @Test
    public void pushWithoutTypeTitleOrMessageStopsNothing() {
        login(ATIVO, ATIVO_SENHA);
        MyApplication.activityPaused();
        JsonObject aviso = new JsonObject();
        aviso.addProperty("msg", "Manutenção programada");
        // A push carrying only a message is still notified, with that message as its text.
        push(aviso);
        assertEquals("Manutenção programada", shadowOf(notificacoes().get(0)).getContentText().toString());
        // A service start carrying only a sender and no payload must not throw, and it adds no
        // notification.
        Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtra("from", "/topics/global")).create().startCommand(0, 1);
        assertEquals(1, notificacoes().size());
    }

    @Test
    public void disabledNotificationsAreDropped() {
        login(ATIVO, ATIVO_SENHA);
        MyApplication.activityPaused();
        // While disabled, a ride push opens nothing. After enabling, the same kind of push opens
        // the app again.
        MyGcmListenerService.disableNotifications(app);
        push(server.novaCorrida().getAsJsonObject("push"));
        assertNull(nextStarted());
        MyGcmListenerService.enableNotifications(app);
        push(server.novaCorrida().getAsJsonObject("push"));
        assertNotNull(nextStarted());
    }

    @Test
    public void parseExtrasGivesAnObjectOrEmpty() {
        // Valid JSON objects are returned parsed. Empty, null, truncated or non-object input gives
        // an empty object instead of an error.
        JsonObject e = Notificacao.parseExtras("{\"id_task\":\"t-1\",\"distancia_inicial\":\"1.2 km\"}");
        assertEquals("t-1", e.get("id_task").getAsString());
        assertEquals("1.2 km", e.get("distancia_inicial").getAsString());
        assertEquals(0, Notificacao.parseExtras("").size());
        assertEquals(0, Notificacao.parseExtras(null).size());
        assertEquals(0, Notificacao.parseExtras("{\"id_task\":").size());
        assertEquals(0, Notificacao.parseExtras("[1,2]").size());
    }

    @Test
    public void registrationSendsTheDeviceAndKeepsItsId() throws Exception {
        login(ATIVO, ATIVO_SENHA);
        Robolectric.buildService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> !server.aparelhos.isEmpty());
        long id = server.aparelhos.keySet().iterator().next();
        JsonObject aparelho = server.aparelhos.get(id);
        // The same sender and scope give the token the service sent, so the device is registered
        // under this app's current token.
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        assertEquals(token, aparelho.get("reg_id").getAsString());
        // The device is tied to the logged-in driver's resource URI, and its dev_id and name carry
        // the prefixes checked below.
        assertEquals(UserProfileManager.getResourceUri(app), aparelho.get("user").getAsString());
        assertTrue(aparelho.get("dev_id").getAsString().startsWith("2-"));
        assertTrue(aparelho.get("name").getAsString().startsWith("MT android "));
        android.content.SharedPreferences dev = app.getSharedPreferences(RegistrationIntentService.PREFS_DEVICE, Context.MODE_PRIVATE);
        // The server's id for the device is stored only after the server answers, so the test
        // waits for it.
        waitFor(() -> dev.contains(RegistrationIntentService.PREFS_FIELD_ID));
        assertEquals(String.valueOf(id), dev.getString(RegistrationIntentService.PREFS_FIELD_ID, ""));
        // The topic subscription is recorded under the topic name with the same token.
        assertEquals(token, app.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).getString("/topics/global", null));

        RegistrationIntentService.unregisterDeviceOnServer(app); // logout removes that device
        waitFor(server.aparelhos::isEmpty);
    }

    @Test
    public void inactiveDriverRegistersUnsigned() {
        login(INATIVO, INATIVO_SENHA);
        Robolectric.buildService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> !server.aparelhos.isEmpty());
        // The inactive driver's device is still created, but with a different dev_id prefix from
        // the active driver's.
        assertTrue(server.aparelhos.values().iterator().next().get("dev_id").getAsString().startsWith("3-"));
    }
}
