/*
 * Tests the incoming ride request screen, CorridaActivity, and its map screen, and holds static
 * helpers that CorridaEmAndamentoTest also imports. pedido opens a request the way the app does:
 * the list created with the push extras starts CorridaActivity, whose intent is then launched. Its
 * id field names that request for the server checks. The tests cover accepting, rejecting, server
 * refusal, client cancel and the expiry countdown, including under two default time zones after an
 * SNTP sync. They also cover the map screen's route, markers and result, a route decoded from
 * Directions XML, and map screens opened with an invalid request.
 */
package com.veltaren.motolive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.veltaren.motolive.activities.CorridaActivity;
import com.veltaren.motolive.activities.CorridaEmAndamentoActivity;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.SolicitacaoDeCorridaMapsActivity;
import com.veltaren.motolive.utils.GMapV2Direction;
import com.veltaren.utils.sntp.SntpService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

public class CorridaTest extends AppTestBase {

    /**
     * Consumes started intents in order and drops the ones for other activities, so asking for a
     * later screen also discards earlier ones. It returns null once the queue is empty.
     */
    static Intent started(AppTestBase t, Class<?> activity) {
        for (Intent i; (i = t.nextStarted()) != null; )
            if (i.getComponent().getClassName().equals(activity.getName())) return i;
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper clock, which runs delayed finishes and ticks the countdowns.
     */
    static void idle(int secs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs));
    }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object o, String nome) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(nome);
        f.setAccessible(true);
        return (T) f.get(o instanceof Class ? null : o);
    }

    /** The address the photo view loads. */
    static String foto(Activity a) throws Exception {
        // The image view's controller holds a supplier that keeps the ImageRequest, and its source
        // URI is the photo address.
        Object fonte = campo(((SimpleDraweeView) a.findViewById(R.id.cliente_foto)).getController(), "mDataSourceSupplier");
        return ((ImageRequest) campo(fonte, "val$imageRequest")).getSourceUri().toString();
    }

    private long id;

    /** A new request opened as the app opens it: the list started with the push's extras starts CorridaActivity. */
    private CorridaActivity pedido() {
        JsonObject push = server.novaCorrida().getAsJsonObject("push");
        id = push.getAsJsonObject("object").get("id").getAsLong();
        Intent lista = new Intent(app, CorridaListActivity.class);
        lista.putExtra("notificacao_tipo", push.get("type").getAsString());
        lista.putExtra("notificacao_obj", push.get("object").toString());
        lista.putExtra("notificacao_extras", push.get("extras").toString());
        Robolectric.buildActivity(CorridaListActivity.class, lista).create();
        // Only create() is run on the list, which is enough for it to handle the extras and start
        // CorridaActivity.
        return launch(CorridaActivity.class, started(this, CorridaActivity.class));
    }

    @Test
    public void pedidoMostraOClienteEAceitarAbreACorrida() throws Exception {
        login(ATIVO, ATIVO_SENHA);
        JsonObject corrida = server.novaCorrida();
        // The list is up before the push arrives, so the push is delivered while it is showing.
        ActivityController<CorridaListActivity> lista = Robolectric.buildActivity(CorridaListActivity.class).setup();
        push(corrida.getAsJsonObject("push"));
        // The list is moved out of the foreground, as when the request screen covers it.
        lista.pause().stop();
        CorridaActivity a = launch(CorridaActivity.class, started(this, CorridaActivity.class));
        assertEquals("Ana", ((Toolbar) a.findViewById(R.id.card_toolbar)).getTitle());
        assertEquals("(11) 91234-5678", text(a, R.id.cliente_telefone));
        assertEquals("Av. Paulista, 1578", text(a, R.id.cliente_rua));
        assertEquals("Rua Augusta, 900", text(a, R.id.cliente_destino));
        assertEquals("0.6 km", text(a, R.id.cliente_distancia));
        assertEquals("https://app.example/media/conta/thumbnail/1.jpg", foto(a));
        a.findViewById(R.id.bt_aceitar_corrida).performClick();
        waitFor(a::isFinishing);
        Intent next = started(this, CorridaEmAndamentoActivity.class);
        // Accepting hands the same notification object to the in-progress screen.
        assertEquals(corrida.getAsJsonObject("push").get("object").toString(), next.getStringExtra("notificacao_obj"));
        assertEquals("aceita", server.corridas.get(corrida.get("id").getAsLong()).situacao());
        // The server records the accept under driver 2.
        assertEquals(Long.valueOf(2), server.corridas.get(corrida.get("id").getAsLong()).piloto);
    }

    @Test
    public void contagemEhAExpiracaoMenosAgoraEmQualquerFuso() throws Exception {
        login(ATIVO, ATIVO_SENHA);
        // An SNTP sync is started first, and its worker thread is joined if one exists, so the
        // countdown uses synced time.
        SntpService.getUTCTime(app);
        Thread sntp = campo(SntpService.class, "worker");
        if (sntp != null) sntp.join();
        // A nonzero lastSync shows the sync finished before the time zones are changed.
        assertNotEquals(0L, (long) campo(SntpService.class, "lastSync"));
        TimeZone fuso = TimeZone.getDefault();
        try {
            for (String tz : new String[]{"America/Sao_Paulo", "Asia/Tokyo"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(tz));
                long antes = System.currentTimeMillis();
                CorridaActivity a = pedido();
                long depois = System.currentTimeMillis(), expira = server.corridas.get(id).expira;
                long contagem = Long.parseLong(text(a, R.id.toolbar_countdown));
                // The countdown must lie between the seconds left measured after and before
                // opening. For example, 29.5 s and 30 s left allow 27 to 30, with two seconds of
                // slack below.
                assertTrue(tz + ": " + contagem, contagem >= (expira - depois) / 1000 - 2 && contagem <= (expira - antes) / 1000);
            }
        } finally {
            // The default zone is restored even on failure, so later tests run in the original
            // zone.
            TimeZone.setDefault(fuso);
        }
    }

    @Test
    public void recusaDoServidorMostraOMotivoEVolta() {
        login(ATIVO, ATIVO_SENHA);
        CorridaActivity a = pedido();
        // Another driver already holds the ride, so the server will refuse this accept.
        server.corridas.get(id).piloto = 99L;
        server.corridas.get(id).situacao("aceita");
        a.findViewById(R.id.bt_aceitar_corrida).performClick();
        waitFor(() -> "Esta corrida já foi aceita por outro mototaxista.".equals(snackbar(a)));
        // Accept stays disabled after the refusal.
        assertFalse(a.findViewById(R.id.bt_aceitar_corrida).isEnabled());
        assertNull(started(this, CorridaEmAndamentoActivity.class));
        idle(2);
        assertNotNull(started(this, CorridaListActivity.class));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rejeitarVoltaEAvisaOServidor() {
        login(ATIVO, ATIVO_SENHA);
        CorridaActivity a = pedido();
        // Rejecting finishes at once and returns to the list, without waiting for the server.
        a.findViewById(R.id.bt_rejeitar_corrida).performClick();
        assertTrue(a.isFinishing());
        assertNotNull(started(this, CorridaListActivity.class));
        // The refusal reaches the server in the background and adds driver 2 to the ride's
        // refusals, while the ride stays open for others.
        waitFor(() -> server.corridas.get(id).recusas.contains(2L));
        assertEquals("solicitada", server.corridas.get(id).situacao());
    }

    @Test
    public void cancelamentoEExpiracaoVoltamParaALista() {
        login(ATIVO, ATIVO_SENHA);
        CorridaActivity b = pedido();
        push(server.cancelarPeloCliente(id));
        assertEquals(app.getString(R.string.corrida_cancelada), snackbar(b));
        idle(2);
        assertTrue(b.isFinishing());
        assertNotNull(started(this, CorridaListActivity.class));

        CorridaActivity a = pedido();
        long secs = Long.parseLong(text(a, R.id.toolbar_countdown));
        idle(10);
        // The countdown drops one per second: a start of 30 reads 20 after ten seconds.
        assertEquals(secs - 10, Long.parseLong(text(a, R.id.toolbar_countdown)));
        // Idling secs-9 more makes secs+1 seconds in total, one past expiry, so 30 needs 21 more.
        idle((int) secs - 9);
        assertEquals("0", text(a, R.id.toolbar_countdown));
        assertEquals(app.getString(R.string.corrida_expirada), snackbar(a));
        assertFalse(a.findViewById(R.id.bt_aceitar_corrida).isEnabled());
        // Expiry disables accept and shows a snackbar, but the screen stays open for two more
        // seconds.
        assertFalse(a.isFinishing());
        idle(2);
        assertTrue(a.isFinishing());
        assertNotNull(started(this, CorridaListActivity.class));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void mapaMostraARotaEOsMarcadoresEDevolveAResposta() throws Exception {
        login(ATIVO, ATIVO_SENHA);
        CorridaActivity a = pedido();
        a.findViewById(R.id.btn_verMapa).performClick();
        ShadowActivity.IntentForResult ida = shadowOf(a).getNextStartedActivityForResult();
        SolicitacaoDeCorridaMapsActivity m = launch(SolicitacaoDeCorridaMapsActivity.class, ida.intent);
        long secs = Long.parseLong(text(m, R.id.toolbar_countdown));
        // The map screen continues the parent's countdown, within one second.
        assertEquals(Long.parseLong(text(a, R.id.toolbar_countdown)), secs, 1);
        idle(5);
        assertEquals(secs - 5, Long.parseLong(text(m, R.id.toolbar_countdown)));

        fix(-23.5587, -46.6619);
        GoogleMap mapa = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        List<LatLng> marcadores = campo(mapa, "markers");
        waitFor(() -> marcadores.size() == 2);
        List<LatLng[]> linhas = campo(mapa, "lines");
        assertEquals(1, linhas.size());
        LatLng[] rota = linhas.get(0);
        assertEquals(20, rota.length);
        // The route starts at the driver's fix and ends at the request's pickup point, which is
        // where marker 0 sits.
        assertEquals(-23.5587, rota[0].latitude, 1e-6);
        assertEquals(-46.6619, rota[0].longitude, 1e-6);
        assertEquals(-23.5613, rota[19].latitude, 1e-6);
        assertEquals(-46.6565, rota[19].longitude, 1e-6);
        assertEquals(-23.5613, marcadores.get(0).latitude, 1e-6);
        assertEquals(-46.6619, marcadores.get(1).longitude, 1e-6);

        View tela = m.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(png));
        new File("target").mkdirs();
        // The drawn screen is saved as a PNG under target for inspection.
        try (FileOutputStream out = new FileOutputStream("target/solicitacao-mapa.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        m.findViewById(R.id.bt_aceitar_corrida).performClick();
        assertTrue(m.isFinishing());
        ShadowActivity sm = shadowOf(m);
        // Accept on the map finishes it with a result naming the accept action.
        assertTrue(sm.getResultIntent().hasExtra(SolicitacaoDeCorridaMapsActivity.RESULT_ACTION_ACEITAR_CORRIDA));
        // The result is fed back to CorridaActivity by hand, which then accepts as if its own
        // button were pressed.
        shadowOf(a).receiveResult(ida.intent, sm.getResultCode(), sm.getResultIntent());
        waitFor(a::isFinishing);
        assertNotNull(started(this, CorridaEmAndamentoActivity.class));
        assertEquals("aceita", server.corridas.get(id).situacao());

        // pedido overwrites id, so the refusal checked below is for this second request.
        CorridaActivity b = pedido();
        b.findViewById(R.id.btn_verMapa).performClick();
        ida = shadowOf(b).getNextStartedActivityForResult();
        m = launch(SolicitacaoDeCorridaMapsActivity.class, ida.intent);
        m.findViewById(R.id.bt_rejeitar_corrida).performClick();
        // A rejection result makes CorridaActivity finish and send its refusal.
        shadowOf(b).receiveResult(ida.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertTrue(b.isFinishing());
        waitFor(() -> server.corridas.get(id).recusas.contains(2L));
    }

    @Test
    public void telasDeMapaSemPedidoValidoNaoQuebramComAPosicao() {
        AtomicReference<Throwable> falha = new AtomicReference<>();
        Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler catches exceptions thrown on any thread, including background ones, so
        // none are lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> falha.set(e));
        try {
            SolicitacaoDeCorridaMapsActivity m = launch(SolicitacaoDeCorridaMapsActivity.class,
                    new Intent(app, SolicitacaoDeCorridaMapsActivity.class).putExtra("notificacao_obj", ""));
            assertEquals("Solicitação inválida", snackbar(m));
            launch(CorridaEmAndamentoActivity.class, new Intent(app, CorridaEmAndamentoActivity.class).putExtra("notificacao_obj", ""));
            fix(-23.5587, -46.6619);
            settle();
        } finally {
            // The previous handler is restored so other tests keep their normal crash reporting.
            Thread.setDefaultUncaughtExceptionHandler(antes);
        }
        assertNull(falha.get());
    }

    @Test
    public void rotaDecodificadaNaOrdemInicioPolilinhaFim() throws Exception {
        String xml = "<DirectionsResponse><route><leg><step><start_location><lat>38.4</lat><lng>-120.1</lng></start_location>"
                + "<end_location><lat>43.3</lat><lng>-126.5</lng></end_location>"
                + "<polyline><points>_p~iF~ps|U_ulLnnqC_mqNvxq`@</points></polyline></step></leg></route></DirectionsResponse>";
        List<LatLng> p = new GMapV2Direction().getDirection(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        // Points come out as the step's start, then the polyline's three decoded points, then the
        // step's end.
        double[][] esperado = {{38.4, -120.1}, {38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}, {43.3, -126.5}};
        assertEquals(esperado.length, p.size());
        for (int i = 0; i < esperado.length; i++) {
            assertEquals(esperado[i][0], p.get(i).latitude, 1e-9);
            assertEquals(esperado[i][1], p.get(i).longitude, 1e-9);
        }
        // A null document gives an empty list rather than an exception.
        assertTrue(new GMapV2Direction().getDirection(null).isEmpty());
    }
}
