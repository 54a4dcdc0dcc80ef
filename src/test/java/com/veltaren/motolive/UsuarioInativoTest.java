package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.veltaren.loginhmac.models.UserProfileManager;

import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.SuporteActivity;
import com.veltaren.motolive.activities.UsuarioInativoActivity;
import com.veltaren.notificacao.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UsuarioInativoTest extends AppTestBase {

    private UsuarioInativoActivity waiting() {
        login(INATIVO, INATIVO_SENHA);
        UsuarioInativoActivity a = launch(UsuarioInativoActivity.class);
        settle();
        assertFalse(a.isFinishing());
        assertNull(snackbar(a));
        return a;
    }

    @Test
    public void itsButtonAsksAgainAndOpensTheRidesOnceActive() {
        UsuarioInativoActivity a = waiting();
        a.findViewById(R.id.fab).performClick();
        waitFor(() -> snackbar(a) != null);
        assertEquals(a.getString(R.string.info_usuario_inativo), snackbar(a));
        assertFalse(a.isFinishing());

        server.ativar(INATIVO, true);
        a.findViewById(R.id.fab).performClick();
        waitFor(a::isFinishing);
        assertEquals(CorridaListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedCheckSaysSo() {
        UsuarioInativoActivity a = waiting();
        server.pilotos.remove(INATIVO);
        a.findViewById(R.id.fab).performClick();
        waitFor(() -> a.getString(R.string.error_get_user_info).equals(snackbar(a)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void theActivationPushOpensTheRidesOtherPushesDoNot() {
        UsuarioInativoActivity a = waiting();
        push(server.novaCorrida().getAsJsonObject("push"));
        assertFalse(a.isFinishing());
        push(server.ativar(INATIVO, true).getAsJsonObject("push"));
        assertTrue(a.isFinishing());
        assertEquals(CorridaListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void drawerOpensSupportAndLogsOut() {
        UsuarioInativoActivity a = waiting();
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                .create().startCommand(0, 1);
        waitFor(() -> app.getSharedPreferences(RegistrationIntentService.PREFS_DEVICE, 0).contains(RegistrationIntentService.PREFS_FIELD_ID));
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.suporte));
        assertEquals(SuporteActivity.class.getName(), nextStarted().getComponent().getClassName());
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.logout));
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(server.aparelhos.isEmpty());
        assertNull(UserProfileManager.getUserProfile(app));
    }
}
