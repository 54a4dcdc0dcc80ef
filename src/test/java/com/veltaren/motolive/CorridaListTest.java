/*
 * Tests the driver's ride list and its busy/available switch. abrir logs in and opens the list,
 * whose first page is five rides, and more are fetched when a scroll reaches the end. The switch
 * saves its state in funcionarioprefs, turns push notifications and LocationUpdateService on or
 * off at once, and sends the state to the server after a delay. Sends fail when the stored API key
 * is corrupted, and connectivity is removed through the ConnectivityManager shadow. The main
 * looper clock is advanced by hand, because both the delayed send and the retries depend on it.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.CorridaListFragment;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.services.LocationUpdateService;
import com.veltaren.notificacao.gcm.MyGcmListenerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

public class CorridaListTest extends AppTestBase {

    private CorridaListActivity abrir() {
        login(ATIVO, ATIVO_SENHA);
        return launch(CorridaListActivity.class);
    }

    private static ListView lista(CorridaListActivity a) {
        return ((CorridaListFragment) a.getSupportFragmentManager().findFragmentById(R.id.corrida_list)).getListView();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // The file the switch writes its ocupado flag to.
        return app.getSharedPreferences("funcionarioprefs", Context.MODE_PRIVATE);
    }

    private void corromperChave() {
        // Replacing the stored api_key makes the server refuse the next signed request until login
        // stores the right key again.
        app.getSharedPreferences("userloginprefs", Context.MODE_PRIVATE).edit().putString("api_key", "corrompida").commit();
    }

    private static void passar(int segundos) {
        // Advances the main looper's clock, which runs posted delayed work such as the switch's
        // delayed send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private ShadowApplication limparServicos() {
        ShadowApplication s = shadowOf(app);
        // Drains the service intents already recorded, so later checks see only those the test
        // itself causes.
        while (s.getNextStartedService() != null) { }
        while (s.getNextStoppedService() != null) { }
        return s;
    }

    @Test
    public void firstPageThenNextPageOnScrollToTheEnd() {
        CorridaListActivity a = abrir();
        ListView list = lista(a);
        waitFor(() -> list.getAdapter().getCount() == 5);
        View linha = list.getAdapter().getView(0, null, list);
        assertEquals("Ana Lima", texto(linha, R.id.text_line_1));
        assertEquals("24/03/2024 14:00", texto(linha, R.id.text_line_2));
        assertEquals(app.getString(R.string.situacao_mtfinalizada), texto(linha, R.id.text_line_3));

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Scroll arguments are first visible, visible count and total: 0+4 stays short of 5, so no
        // fetch, while 1+4 = 5 reaches the end and loads page two.
        scroll.onScroll(list, 0, 4, 5);
        settle();
        assertEquals(5, list.getAdapter().getCount());
        scroll.onScroll(list, 1, 4, 5);
        waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("Praça da Sé, 100", ((Corrida) list.getAdapter().getItem(5)).getOrigem_address());
        scroll.onScroll(list, 2, 4, 6); // the last page: nothing more to fetch
        settle();
        // With all six rides loaded and no next link, reaching the end again adds nothing.
        assertEquals(6, list.getAdapter().getCount());
        // Neither the progress bar nor the empty text is left showing after the last page.
        assertEquals(View.GONE, a.findViewById(R.id.list_corrida_progressBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.internalEmpty).getVisibility());
    }

    @Test
    public void driverWithoutRidesSeesTheEmptyText() {
        // With no rides on the server, the list shows its empty text instead of rows.
        server.corridas.clear();
        CorridaListActivity a = abrir();
        waitFor(() -> a.findViewById(R.id.internalEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, lista(a).getAdapter().getCount());
    }

    @Test
    public void failedFetchShowsErrorSnackbar() {
        CorridaListActivity a = abrir();
        ListView list = lista(a);
        waitFor(() -> list.getAdapter().getCount() == 5);
        corromperChave(); // the server refuses the next page's signature
        shadowOf(list).getOnScrollListener().onScroll(list, 1, 4, 5);
        // The failed page is reported by snackbar, and the five rides already loaded stay.
        waitFor(() -> "Erro ao pegar lista de corridas!".equals(snackbar(a)));
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.list_corrida_progressBar).getVisibility());
        login(ATIVO, ATIVO_SENHA); // the stored key is right again
        shadowOf(list).getOnScrollListener().onScroll(list, 1, 4, 5); // the end of the list asks again
        // The failure does not stop paging: the next scroll to the end fetches page two again.
        waitFor(() -> list.getAdapter().getCount() == 6);
    }

    @Test
    public void busySwitchSavesStateTogglesPushAndLocationAndSendsTheLastStateOnce() {
        CorridaListActivity a = abrir();
        SwitchCompat sw = (SwitchCompat) a.findViewById(R.id.switch_ocupado);
        ShadowApplication s = limparServicos();
        // An impossible value, so any send from the switch is seen as a change on the server.
        server.piloto(ATIVO).situacao = "?";

        // Turning busy on disables push and stops LocationUpdateService right away, before
        // anything reaches the server.
        sw.performClick();
        assertEquals(app.getString(R.string.mototaxi_ocupado), sw.getText().toString());
        assertTrue(prefs().getBoolean("ocupado", false));
        assertFalse(MyGcmListenerService.isEnabledNotifications(app));
        assertEquals(LocationUpdateService.class.getName(), s.getNextStoppedService().getComponent().getClassName());
        passar(1);

        // Turning back to available re-enables push and restarts location updates.
        sw.performClick();
        assertEquals(app.getString(R.string.mototaxi_disponivel), sw.getText().toString());
        assertFalse(prefs().getBoolean("ocupado", true));
        assertTrue(MyGcmListenerService.isEnabledNotifications(app));
        assertEquals(LocationUpdateService.class.getName(), s.getNextStartedService().getComponent().getClassName());
        passar(1);
        settle();
        // The server is only told after two seconds with no further toggle: toggles at 0 s and 1
        // s, nothing at 2 s, and only the final S at 3 s.
        assertEquals("nothing sent 2 s after the first toggle", "?", server.piloto(ATIVO).situacao);
        passar(1);
        waitFor(() -> "S".equals(server.piloto(ATIVO).situacao));
    }

    @Test
    public void offlineSwitchRevertsWithSnackbar() {
        CorridaListActivity a = abrir();
        SwitchCompat sw = (SwitchCompat) a.findViewById(R.id.switch_ocupado);
        // No active network makes the switch reject the change locally.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sw.performClick();
        // The switch goes back, and neither the preference nor the push setting changes.
        assertFalse(sw.isChecked());
        assertEquals("No momento está sem conexão com a internet", snackbar(a));
        assertFalse(prefs().getBoolean("ocupado", false));
        assertTrue(MyGcmListenerService.isEnabledNotifications(app));
    }

    @Test
    public void failedSendForcesBusy() {
        // Starting busy, the saved state is restored and sent as N after the delay.
        prefs().edit().putBoolean("ocupado", true).commit();
        CorridaListActivity a = abrir();
        SwitchCompat sw = (SwitchCompat) a.findViewById(R.id.switch_ocupado);
        assertTrue(sw.isChecked());
        passar(2);
        waitFor(() -> "N".equals(server.piloto(ATIVO).situacao));

        corromperChave();
        sw.performClick(); // available, but the server refuses the send
        passar(2);
        String erro = app.getString(R.string.erro_mototaxi_situacao_falha_post);
        waitFor(() -> erro.equals(snackbar(a)));
        // A refused send forces the switch, its label and the saved preference to busy.
        assertTrue(sw.isChecked());
        assertEquals(app.getString(R.string.mototaxi_ocupado), sw.getText().toString());
        assertTrue(prefs().getBoolean("ocupado", false));

        // the forced busy state is sent too, and refused as well
        ShadowApplication s = limparServicos();
        // The forced busy state is sent after its own delay as well, and stops location updates
        // again.
        passar(2);
        Intent[] parado = new Intent[1];
        // A one-element array lets the lambda keep the stopped-service intent, which it cannot
        // assign to a local variable.
        waitFor(() -> (parado[0] = s.getNextStoppedService()) != null || s.peekNextStartedService() != null);
        assertNull("location updates started while busy", s.getNextStartedService());
        assertEquals(LocationUpdateService.class.getName(), parado[0].getComponent().getClassName());
        assertFalse(MyGcmListenerService.isEnabledNotifications(app));
        assertTrue(sw.isChecked());
        // The refused busy send leaves the server at the N it had before.
        assertEquals("N", server.piloto(ATIVO).situacao);
    }
}
