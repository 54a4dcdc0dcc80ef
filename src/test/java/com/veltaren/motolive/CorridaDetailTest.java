/*
 * Tests the ride history from the list to the detail screen and the Corrida model underneath. The
 * list's first page holds five rides, newest first, so position 1 is ride 5, the ride the
 * recreation and parsing tests also read. CorridasManager is driven directly through pagina, which
 * turns its asynchronous listener into a return value. The session comes from login, and without
 * it the listener receives no list. Corrida.parse is checked on the server's JSON, on its own
 * toJson output, and on every ride state.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaren.motolive.activities.CorridaDetailActivity;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.CorridaListFragment;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.domain.taxi.models.CorridasManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CorridaDetailTest extends AppTestBase {

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARideShowsItsDetail() {
        login(ATIVO, ATIVO_SENHA);
        CorridaListActivity a = launch(CorridaListActivity.class);
        ListView list = ((CorridaListFragment) a.getSupportFragmentManager().findFragmentById(R.id.corrida_list)).getListView();
        // The first page is five rides, so the adapter count reaching 5 means the fetch has
        // landed.
        waitFor(() -> list.getAdapter().getCount() == 5);
        // The row view, position and id all point at index 1, which is ride 5 in the newest-first
        // order.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent detalhe = nextStarted();
        assertEquals(CorridaDetailActivity.class.getName(), detalhe.getComponent().getClassName());

        // The detail is launched with the intent the list produced, so it only shows what the list
        // put in its extras.
        CorridaDetailActivity d = launch(CorridaDetailActivity.class, detalhe);
        assertEquals("Ana Lima", texto(d, R.id.corrida_detail_value_user_name));
        assertEquals("20/03/2024 13:50", texto(d, R.id.corrida_detail_value_datetime));
        assertEquals(app.getString(R.string.situacao_uscancelada), texto(d, R.id.corrida_detail_value_situacao));
        assertEquals("Rua Mauá, 51", texto(d, R.id.corrida_detail_value_origem_address));
    }

    @Test
    public void theDetailSurvivesRecreation() {
        // The ride travels as JSON under item_json, and the detail must rebuild the same ride
        // after recreate().
        Intent i = new Intent(app, CorridaDetailActivity.class).putExtra("item_json", server.corridas.get(5L).corrida.toString());
        Activity d = Robolectric.buildActivity(CorridaDetailActivity.class, i).setup().recreate().get();
        assertEquals("Rua Mauá, 51", texto(d, R.id.corrida_detail_value_origem_address));
    }

    /** {ids of the page's rides, next page} as CorridasManager hands them to its listener. */
    private Object[] pagina(String url) {
        // The listener is called asynchronously, so its result is handed over through an
        // AtomicReference while waitFor polls until it is set.
        AtomicReference<Object[]> r = new AtomicReference<>();
        CorridasManager.getMinhasCorridasPilotoFromServer(app, (corridas, next) -> {
            // A null list is kept as null rather than empty, so the no-session case stays
            // distinguishable from a page with no rides.
            List<Long> ids = null;
            if (corridas != null) {
                ids = new ArrayList<>();
                for (Corrida c : corridas) ids.add(c.getId());
            }
            r.set(new Object[]{ids, next});
        }, url);
        waitFor(() -> r.get() != null);
        return r.get();
    }

    @Test
    public void corridasManagerFollowsNextUntilTheLastPage() {
        // Before login there is no session, and the listener gets a null list.
        assertNull("no session", pagina("")[0]);
        login(ATIVO, ATIVO_SENHA);
        Object[] p1 = pagina("");
        assertEquals(List.of(6L, 5L, 4L, 3L, 2L), p1[0]);
        // Six rides in pages of five: the first page stops at offset 0..4 and names offset=5 as
        // the next page.
        assertEquals("/api/v1/corrida/?piloto__id=2&limit=5&offset=5", p1[1]);
        Object[] p2 = pagina((String) p1[1]);
        assertEquals(List.of(1L), p2[0]);
        // The last page reports an empty string as its next link, which ends the paging.
        assertEquals("", p2[1]);
    }

    @Test
    public void corridaParsesTheServerShapeAndRoundTrips() {
        // Both null and empty input give null instead of an empty Corrida.
        assertNull(Corrida.parse(null));
        assertNull(Corrida.parse(""));
        Corrida c = Corrida.parse(server.corridas.get(5L).corrida.toString());
        assertEquals(5L, (long) c.getId());
        // Formatting the parsed date in the default zone gives back the server's text, so the
        // wall-clock time is kept as sent.
        assertEquals("2024-03-20T13:50:00", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getDataDeCadastro()));
        assertEquals("Rua Mauá, 51", c.getOrigem_address());
        assertEquals("-23.5329,-46.6395", c.getOrigem_geolocation());
        assertEquals("Rua José Paulino, 120", c.getDescricaoDestino());
        assertEquals(1L, (long) c.getConta().getId());
        assertEquals("/media/conta/thumbnail/1.jpg", c.getConta().getThumbnail());
        assertEquals("(11) 91234-5678", c.getConta().getmTelefone());
        assertEquals("Ana Lima", c.getConta().getUsuario().getSocialName());
        assertEquals("ana.lima@example.com", c.getConta().getUsuario().getEmail());

        // Re-parsing toJson must give identical JSON, including the nested account, user and the
        // date.
        Corrida volta = Corrida.parse(c.toJson());
        assertEquals(c.toJson(), volta.toJson());
        assertEquals("ana.lima@example.com", volta.getConta().getUsuario().getEmail());
        assertEquals(c.getDataDeCadastro(), volta.getDataDeCadastro());
    }

    @Test
    public void situacaoVerboseNameForEachState() {
        String[] estados = {"solicitada", "sem_taxista", "aceita", "uscancelada", "mtcancelada", "mtfinalizada"};
        int[] nomes = {R.string.situacao_solicitada, R.string.situacao_sem_taxista, R.string.situacao_aceita,
                R.string.situacao_uscancelada, R.string.situacao_mtcancelada, R.string.situacao_mtfinalizada};
        // Each entry of estados pairs with the string resource at the same index in nomes.
        for (int i = 0; i < estados.length; i++)
            assertEquals(app.getString(nomes[i]), Corrida.parse("{\"situacao\":\"" + estados[i] + "\"}").getSituacaoVerboseName(app));
        // An unknown state falls back to its raw value instead of a resource.
        assertEquals("outra", Corrida.parse("{\"situacao\":\"outra\"}").getSituacaoVerboseName(app));
    }
}
