/*
 * Checks how the driver's position reaches the server: from LocationUpdateService while it runs,
 * and from the ride list screen. It also checks that the screen asks for fine location when the
 * permission is denied, and which sends are signed. fix() feeds a location fix, and posicao()
 * reads the position the server stored for a driver as "lat,lng" text.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.domain.rh.models.Funcionario;
import com.veltaren.motolive.services.LocationUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicReference;

public class LocationTest extends AppTestBase {

    private String posicao(String username) {
        return server.piloto(username).geolocation;
    }

    @Test
    public void eachFixOfTheScreenAndTheServiceReachesTheServer() {
        login(ATIVO, ATIVO_SENHA);
        // Creating the service is enough to start it sending each new fix.
        ServiceController<LocationUpdateService> servico = Robolectric.buildService(LocationUpdateService.class).create();
        fix(-22.90, -43.17);
        // The stored text is the coordinates as Java prints doubles, so -22.90 arrives as -22.9.
        waitFor(() -> "-22.9,-43.17".equals(posicao(ATIVO)));
        servico.destroy();
        fix(-22.91, -43.18); // a stopped service sends nothing
        // Gives any stray send time to arrive before checking that the stored position is still
        // the first one.
        settle();
        assertEquals("-22.9,-43.17", posicao(ATIVO));

        // The list screen sends fixes itself, and each later fix replaces the stored position.
        launch(CorridaListActivity.class);
        fix(-23.55, -46.63);
        waitFor(() -> "-23.55,-46.63".equals(posicao(ATIVO)));
        fix(-23.56, -46.64);
        waitFor(() -> "-23.56,-46.64".equals(posicao(ATIVO)));
    }

    @Test
    public void screenWithoutThePermissionAsksForIt() {
        login(ATIVO, ATIVO_SENHA);
        fix(-23.55, -46.63);
        // The permission is denied after a fix exists. The launch must then request
        // ACCESS_FINE_LOCATION and nothing else.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CorridaListActivity a = launch(CorridaListActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void signedForActivePlainForInactive() {
        login(INATIVO, INATIVO_SENHA);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // The trailing false sends without a signature, and the server accepts the inactive
        // driver's position that way.
        Funcionario.sendLocationToServer(app, "-10.0,-20.0", (sucesso, msg) -> ok.set(sucesso), false);
        waitFor(() -> ok.get() != null);
        assertEquals(true, ok.get());
        assertEquals("-10.0,-20.0", posicao(INATIVO));

        ok.set(null); // signed, an inactive driver is refused
        Funcionario.sendLocationToServer(app, "-11.0,-21.0", (sucesso, msg) -> ok.set(sucesso));
        waitFor(() -> ok.get() != null);
        assertFalse(ok.get());
        assertEquals("-10.0,-20.0", posicao(INATIVO));

        login(ATIVO, ATIVO_SENHA); // signed for an active one; a wrong key shows it is really signed
        ok.set(null);
        Funcionario.sendLocationToServer(app, "-12.0,-22.0", (sucesso, msg) -> ok.set(sucesso));
        waitFor(() -> ok.get() != null);
        assertEquals(true, ok.get());
        assertEquals("-12.0,-22.0", posicao(ATIVO));
        // The server's key no longer matches the one the app signs with, so the next send fails.
        server.piloto(ATIVO).apiKey = "outra-chave";
        ok.set(null);
        Funcionario.sendLocationToServer(app, "-13.0,-23.0", (sucesso, msg) -> ok.set(sucesso));
        waitFor(() -> ok.get() != null);
        assertFalse(ok.get());
    }
}
