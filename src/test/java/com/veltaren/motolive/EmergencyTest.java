/*
 * Checks the emergency feature: the action bar item on six screens, the category check, sending
 * the request and the failure path. The @Before method logs in the active driver before each test.
 * Ride screens are opened with the intent corrida() builds from a new ride's push, since those
 * screens read the notification extras. pedir() selects a spinner position and taps the send
 * button; the server records each request in server.emergencias.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltaren.motolive.activities.CorridaActivity;
import com.veltaren.motolive.activities.CorridaDetailActivity;
import com.veltaren.motolive.activities.CorridaEmAndamentoActivity;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.EmergencyActivity;
import com.veltaren.motolive.activities.PerfilUsuarioActivity;
import com.veltaren.motolive.activities.SolicitacaoDeCorridaMapsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class EmergencyTest extends AppTestBase {

    @Before
    public void entrar() {
        login(ATIVO, ATIVO_SENHA);
    }

    /** The intent a ride push gives the ride screens. */
    private Intent corrida(Class<?> tela) {
        // server.novaCorrida creates a ride and the push for it. The push's type, object and
        // extras become the extras a tapped notification would carry. The object JSON is also
        // passed as item_json.
        JsonObject push = server.novaCorrida().getAsJsonObject("push");
        return new Intent(app, tela).putExtra("notificacao_tipo", push.get("type").getAsString())
                .putExtra("notificacao_obj", push.get("object").toString())
                .putExtra("notificacao_extras", push.get("extras").toString())
                .putExtra("item_json", push.get("object").toString());
    }

    /** Picks a category and taps the button. */
    private static void pedir(EmergencyActivity tela, int categoria) {
        ((Spinner) tela.findViewById(R.id.spinner_category)).setSelection(categoria);
        // The selection is made before the click, so the click handler reads the chosen category.
        tela.findViewById(R.id.bt_socorrame).performClick();
    }

    @Test
    public void emergencyItemOnEveryRideScreenOpensEmergency() {
        List<Activity> telas = new ArrayList<>();
        telas.add(launch(CorridaListActivity.class));
        telas.add(launch(PerfilUsuarioActivity.class));
        // The list and profile screens need no extras. The four ride screens get a ride intent,
        // which makes six screens in all.
        for (Class<? extends Activity> c : List.of(CorridaDetailActivity.class, CorridaActivity.class,
                CorridaEmAndamentoActivity.class, SolicitacaoDeCorridaMapsActivity.class))
            telas.add(launch(c, corrida(c)));
        for (Activity tela : telas) {
            // Settles each screen and empties the queue of started activities. After that, the
            // only intent nextStarted returns below is the one the emergency item opened.
            shadowOf(Looper.getMainLooper()).idle();
            while (nextStarted() != null) ;
            String nome = tela.getClass().getSimpleName();
            // Searched in the decor view, because the item sits in the action bar, outside the
            // content view.
            TextView item = tela.getWindow().getDecorView().findViewById(R.id.action_emergency); // the action bar's item
            assertNotNull(nome, item);
            assertTrue(nome, item.isShown());
            assertEquals("Emergência", item.getText().toString());
            // performClick returns true only when a click listener ran.
            assertTrue(item.performClick());
            Intent aberta = nextStarted();
            assertEquals(nome, EmergencyActivity.class.getName(), aberta.getComponent().getClassName());
        }
    }

    @Test
    public void categoryRequiredThenSentAndConfirmed() {
        EmergencyActivity tela = launch(EmergencyActivity.class);
        ((EditText) tela.findViewById(R.id.descricao_emergencia)).setText("Pneu furado na Av. Paulista");
        // Position 0 is refused with a snackbar. settle() then shows that no request reached the
        // server.
        pedir(tela, 0);
        assertEquals("Deve escolher uma categoria, para pedir ajuda.", snackbar(tela));
        settle();
        assertTrue(server.emergencias.isEmpty());

        StringBuilder letras = new StringBuilder();
        for (int c = 1; c <= 3; c++) { // the categories' letters
            // A copy of c, because the lambda can capture only an effectively final variable. Each
            // pass waits until the server holds exactly c requests.
            int n = c;
            pedir(tela, c);
            waitFor(() -> server.emergencias.size() == n);
            letras.append(server.emergencias.get(c - 1).get("categoria").getAsString());
        }
        // Positions 1, 2 and 3 are sent as these letters, in order.
        assertEquals("AQR", letras.toString());
        JsonObject enviada = server.emergencias.get(0);
        assertEquals("Pneu furado na Av. Paulista", enviada.get("obs").getAsString());
        // The request names the logged-in driver by its API resource path.
        assertEquals("/api/v1/funcionario/2/", enviada.get("funcionario").getAsString());
        // After a request succeeds, a confirmation alert appears while the screen stays open.
        // Pressing its positive button then finishes the screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(tela.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void failedRequestSaysSoAndStays() {
        EmergencyActivity tela = launch(EmergencyActivity.class);
        server.piloto(ATIVO).apiKey = "outra-chave"; // the session's key no longer signs: 401
        pedir(tela, 1);
        waitFor(() -> snackbar(tela) != null);
        // With the request refused, the screen shows an error snackbar and stays open. No request
        // is stored and no confirmation alert appears.
        assertEquals("Houve um erro com a solicitação, por favor tente novamente.", snackbar(tela));
        assertTrue(server.emergencias.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(tela.isFinishing());
    }
}
