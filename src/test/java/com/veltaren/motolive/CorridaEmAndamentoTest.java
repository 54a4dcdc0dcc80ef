/*
 * Tests the screen of a ride the driver has accepted, and the rating screen opened after finishing
 * it. emAndamento logs in, creates a request on the server, marks it accepted by driver 2, and
 * opens the activity with the notification extras, keeping the ride id and push in fields for the
 * assertions. The tests then act on the screen or push server events, and check both the screen
 * and the server's ride state. They use the static helpers of CorridaTest, such as started, text,
 * idle, campo and foto.
 */
package com.veltaren.motolive;

import static com.veltaren.motolive.CorridaTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.veltaren.motolive.activities.AvaliarClienteActivity;
import com.veltaren.motolive.activities.CancelarCorridaActivity;
import com.veltaren.motolive.activities.CorridaEmAndamentoActivity;
import com.veltaren.motolive.activities.CorridaListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class CorridaEmAndamentoTest extends AppTestBase {

    /**
     * Set by emAndamento and read by the tests to look up and change the same ride on the server.
     */
    private long id;
    private JsonObject push;

    /** A ride the driver accepted, opened as CorridaActivity opens it (the request's extras). */
    private ActivityController<CorridaEmAndamentoActivity> emAndamento() {
        login(ATIVO, ATIVO_SENHA);
        push = server.novaCorrida().getAsJsonObject("push");
        id = push.getAsJsonObject("object").get("id").getAsLong();
        // The server is put in the state an accept leaves, so finish and cancel requests for this
        // ride are accepted.
        server.corridas.get(id).piloto = 2L;
        server.corridas.get(id).situacao("aceita");
        Intent i = new Intent(app, CorridaEmAndamentoActivity.class);
        // The three notification extras are the ones the activity reads to rebuild the ride.
        i.putExtra("notificacao_tipo", "corrida");
        i.putExtra("notificacao_obj", push.get("object").toString());
        i.putExtra("notificacao_extras", push.get("extras").toString());
        return Robolectric.buildActivity(CorridaEmAndamentoActivity.class, i).setup();
    }

    @Test
    public void corridaMostraOCartaoARotaEEnviaCadaPosicao() throws Exception {
        CorridaEmAndamentoActivity a = emAndamento().get();
        assertEquals("Ana", text(a, R.id.cliente_nome));
        assertEquals("(11) 91234-5678", text(a, R.id.cliente_telefone));
        assertEquals("Av. Paulista, 1578", text(a, R.id.cliente_endereco));
        assertEquals("Em frente ao museu", text(a, R.id.cliente_referencia));

        // A location fix makes the map draw the driver marker next to the client marker, and it
        // sends the position to the server.
        fix(-23.5587, -46.6619);
        GoogleMap mapa = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        List<LatLng> marcadores = campo(mapa, "markers");
        waitFor(() -> marcadores.size() == 2);
        List<LatLng[]> linhas = campo(mapa, "lines");
        // The route between driver and client is drawn as one line of 20 points.
        assertEquals(20, linhas.get(0).length);
        waitFor(() -> "-23.5587,-46.6619".equals(server.piloto(ATIVO).geolocation));
        fix(-23.5600, -46.6600);
        // Each new fix is sent again. The server stores the number text, so -23.5600 arrives as
        // -23.56.
        waitFor(() -> "-23.56,-46.66".equals(server.piloto(ATIVO).geolocation));
        assertEquals(2, marcadores.size());
        // Marker 1 is the driver's and moves to the new fix instead of adding a third marker.
        assertEquals("my marker follows the fix", -23.56, marcadores.get(1).latitude, 1e-6);

        a.findViewById(R.id.bt_finalizar_corridas).performClick();
        waitFor(a::isFinishing);
        // started skips other started intents until it finds the rating screen, which gets the
        // client's full name.
        Intent avaliar = started(this, AvaliarClienteActivity.class);
        assertEquals("Ana Lima", avaliar.getStringExtra("nomeCliente"));
        assertEquals("mtfinalizada", server.corridas.get(id).situacao());
    }

    @Test
    public void recriadaSegueComACorridaECancelarVoltaParaALista() {
        ActivityController<CorridaEmAndamentoActivity> c = emAndamento();
        c.recreate();
        CorridaEmAndamentoActivity a = c.get();
        assertEquals("Ana", text(a, R.id.cliente_nome));
        a.findViewById(R.id.bt_cancelar_corrida).performClick();
        waitFor(() -> app.getString(R.string.corrida_cancelada).equals(snackbar(a)));
        assertEquals("mtcancelada", server.corridas.get(id).situacao());
        // After a cancel the snackbar shows first, and the screen finishes and returns to the list
        // only after a delay, so two seconds are idled.
        idle(2);
        assertTrue(a.isFinishing());
        assertNotNull(started(this, CorridaListActivity.class));
    }

    @Test
    public void cancelamentoDoClienteVoltaParaALista() {
        CorridaEmAndamentoActivity a = emAndamento().get();
        push(server.cancelarPeloCliente(id));
        assertEquals(app.getString(R.string.corrida_cancelada), snackbar(a));
        // A client cancel clears the stored in-progress ride, so it is not reopened later.
        assertTrue(app.getSharedPreferences(CorridaEmAndamentoActivity.PREFS_CORRIDA_EM_ANDAMENTO, 0).getAll().isEmpty());
        idle(2);
        assertTrue(a.isFinishing());
        assertNotNull(started(this, CorridaListActivity.class));
    }

    @Test
    public void falhaAoFinalizarReabilitaOsBotoesERecusaMostraOMotivo() {
        CorridaEmAndamentoActivity a = emAndamento().get();
        // Deactivating the driver on the server makes the finish request fail.
        server.ativar(ATIVO, false);
        a.findViewById(R.id.bt_finalizar_corridas).performClick();
        // While the finish request is pending, the cancel button is disabled too.
        assertFalse(a.findViewById(R.id.bt_cancelar_corrida).isEnabled());
        waitFor(() -> app.getString(R.string.error_falha_de_conexao).equals(snackbar(a)));
        assertTrue(a.findViewById(R.id.bt_finalizar_corridas).isEnabled());
        assertTrue(a.findViewById(R.id.bt_cancelar_corrida).isEnabled());
        assertFalse(a.isFinishing());

        server.ativar(ATIVO, true);
        // Once the client has cancelled, the server refuses to finish, and its reason is shown
        // verbatim.
        server.cancelarPeloCliente(id);
        a.findViewById(R.id.bt_finalizar_corridas).performClick();
        waitFor(() -> "Esta corrida foi cancelada pelo cliente.".equals(snackbar(a)));
        idle(2);
        assertTrue(a.isFinishing());
        // A refused finish leads back without the rating screen.
        assertNull(started(this, AvaliarClienteActivity.class));
    }

    @Test
    public void avaliacaoMostraOClienteEEnviaNotaEObservacao() throws Exception {
        CorridaEmAndamentoActivity c = emAndamento().get();
        c.findViewById(R.id.bt_finalizar_corridas).performClick();
        waitFor(c::isFinishing);
        AvaliarClienteActivity a = launch(AvaliarClienteActivity.class, started(this, AvaliarClienteActivity.class));
        assertEquals("Ana Lima", text(a, R.id.cliente_nome));
        // A start time of the form Y-M-DTh splits on - and T into Y, M, D and h, and the card is
        // expected to show D/M/Y h.
        String[] inicio = push.getAsJsonObject("extras").get("horario_de_inicio_da_notificacao").getAsString().split("[-T]");
        assertEquals(inicio[2] + "/" + inicio[1] + "/" + inicio[0] + " " + inicio[3], text(a, R.id.cliente_data_e_hora));
        assertEquals("https://ride-api.example/media/conta/thumbnail/1.jpg", foto(a));
        ((RatingBar) a.findViewById(R.id.rb_avaliar)).setRating(4);
        ((EditText) a.findViewById(R.id.avaliacaoObs)).setText("Pontual");
        // Rating finishes the screen at once and returns to the list, while the rating is posted
        // in the background.
        a.findViewById(R.id.bt_avaliar_cliente).performClick();
        assertTrue(a.isFinishing());
        assertNotNull(started(this, CorridaListActivity.class));
        waitFor(() -> server.avaliacoes.size() == 1);
        JsonObject av = server.avaliacoes.get(0);
        // The rating refers to ride, driver (user 2) and client (user 5) by their API resource
        // paths, and the score is sent as text.
        assertEquals("/api/v1/corrida/" + id + "/", av.get("corrida").getAsString());
        assertEquals("/api/v1/user/2/", av.get("avaliador").getAsString());
        assertEquals("/api/v1/user/5/", av.get("avaliado").getAsString());
        assertEquals("4", av.get("nota").getAsString());
        assertEquals("Pontual", av.get("obs").getAsString());
    }

    @Test
    public void telaDeCancelamentoVoltaAoInicio() {
        CancelarCorridaActivity a = launch(CancelarCorridaActivity.class);
        a.findViewById(R.id.bt_cancelar_corrida_definitivo).performClick();
        // The confirm button of the cancel screen goes back to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
