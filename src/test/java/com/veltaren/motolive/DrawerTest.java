/*
 * Drives the ride list screen's navigation drawer against the test server that AppTestBase
 * provides. The tests cover the header's profile and licence line, the licence colour and
 * warnings, the change-password dialog, and logout. Each test logs in first. abrirComLicenca then
 * stores a profile with a chosen licence limit, clears the dialog shadows and launches the screen,
 * so dialog checks see only that launch. menu() picks a drawer item the way a tap would and hands
 * back the newest dialog. Every time value is built from the current clock plus whole DIA and HORA
 * offsets.
 */
package com.veltaren.motolive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.notificacao.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class DrawerTest extends AppTestBase {
    /**
     * Millisecond lengths of one day and one hour: 86,400,000 is 24 × 3,600,000. Licence limits in
     * the tests are written as sums of these.
     */
    private static final long DIA = 86_400_000L, HORA = 3_600_000L;

    /** Stores the logged-in profile with the given licence date, as the app stores a profile. */
    private CorridaListActivity abrirComLicenca(UserProfile perfil, Date limite) {
        perfil.setDataLimiteLicenca(limite);
        UserProfileManager.saveUserProfile(app, perfil);
        // The shadows keep the latest dialog across launches. Without these resets, a dialog from
        // an earlier launch in the same test would make a later assertNull fail or a later
        // assertNotNull pass by mistake.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        return launch(CorridaListActivity.class);
    }

    private static View header(CorridaListActivity a, int id) {
        // The drawer has its header at index 0, and header ids are looked up inside it rather than
        // in the activity's content.
        return ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    private static TextView data(CorridaListActivity a) {
        return (TextView) header(a, R.id.nav_header_date_license);
    }

    private static Dialog menu(CorridaListActivity a, int id) {
        // Calls the activity's item handler directly with the real menu item, so no drawer has to
        // be opened.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        // Gives the newest dialog shown through ShadowDialog, which may be null if the item opens
        // none. The logout tests ignore the return value.
        return ShadowDialog.getLatestDialog();
    }

    /** Noon (UTC) of the day `dias` days from today. */
    private static Date meioDia(int dias) {
        // Integer division floors the clock to whole days since the epoch, that is, UTC midnight.
        // The code then adds dias, converts back and adds 12 hours. With now at 10.3 days and dias
        // = 5, the result is day 15 at 12:00 UTC. That keeps each limit half a day from either UTC
        // midnight.
        return new Date((System.currentTimeMillis() / DIA + dias) * DIA + 12 * HORA);
    }

    @Test
    public void headerShowsProfileAndLicenceWhileTheServerRefusesTheCheck() {
        UserProfile perfil = login(ATIVO, ATIVO_SENHA);
        // The header loads its photo from this stored path, and server.media serves these bytes
        // there.
        perfil.setThumbnail("/media/funcionario/thumbnail/11.jpg");
        server.media.put(perfil.getThumbnail(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Sixty days ahead is far from any warning threshold the next test probes, so the text
        // should be white and no dialog or snackbar should appear.
        Date limite = new Date(System.currentTimeMillis() + 60 * DIA);
        CorridaListActivity a = abrirComLicenca(perfil, limite);
        // Lets the asynchronous header loads, including the photo request, finish before the
        // checks.
        settle();
        assertEquals("João Ribeiro", ((TextView) header(a, R.id.nav_header_username)).getText().toString());
        assertEquals(ATIVO, ((TextView) header(a, R.id.nav_header_email)).getText().toString());
        assertEquals("Licença válida até " + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(limite),
                data(a).getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.md_white_1000), data(a).getCurrentTextColor());
        // the photo is asked of the server at the stored path: a wrong address would fail the fetch
        SimpleDraweeView foto = (SimpleDraweeView) header(a, R.id.nav_header_user_image);
        // Reads the Fresco controller's toString, which lists its request flags. A submitted
        // request with no failed fetch shows the image was found.
        assertTrue(String.valueOf(foto.getController()).contains("isRequestSubmitted=true, hasFetchFailed=false"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(snackbar(a));

        AtomicReference<VolleyError> erro = new AtomicReference<>();
        // Asks the server directly for the licence. The success callback fails the test, and the
        // error callback records the Volley error.
        UserProfileManager.getDateUserLicenseFromServer(app, r -> fail("licence granted"), erro::set);
        waitFor(() -> erro.get() != null);
        assertEquals(403, erro.get().networkResponse.statusCode);
        // A refused check must leave the stored limit alone. Both sides are compared in whole
        // seconds, so millisecond differences don't matter.
        assertEquals(limite.getTime() / 1000, UserProfileManager.getDataLimiteLicenca(app).getTime() / 1000);
    }

    @Test
    public void licenceColourExpiryDialogAndLastDays() {
        UserProfile perfil = login(ATIVO, ATIVO_SENHA);
        // Expected header text colours: white for a licence with time left, red once it is near or
        // past its end.
        int branco = ContextCompat.getColor(app, R.color.md_white_1000), vermelho = ContextCompat.getColor(app, R.color.md_red_400);
        long agora = System.currentTimeMillis();
        // 30 days 6 hours ahead stays white, while 29 days 18 hours turns red, so the colour
        // threshold falls between those two offsets.
        CorridaListActivity a = abrirComLicenca(perfil, new Date(agora + 30 * DIA + 6 * HORA));
        assertEquals(branco, data(a).getCurrentTextColor());
        a = abrirComLicenca(perfil, new Date(agora + 29 * DIA + 18 * HORA));
        assertEquals(vermelho, data(a).getCurrentTextColor());
        assertNull(snackbar(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Six days out gives no snackbar, but five days out gives the last-days message with the
        // count 5. Noon limits keep that day count stable whatever hour the test runs.
        a = abrirComLicenca(perfil, meioDia(6));
        assertNull(snackbar(a));
        a = abrirComLicenca(perfil, meioDia(5));
        assertEquals(app.getString(R.string.dialog_msg_license_last_days, 5), snackbar(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A limit at yesterday's noon is expired: the text turns red and the expiry alert appears.
        a = abrirComLicenca(perfil, meioDia(-1));
        assertEquals(vermelho, data(a).getCurrentTextColor());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Today's noon, which may already have passed, still brings up the expiry alert checked
        // below.
        a = abrirComLicenca(perfil, meioDia(0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_msg_license_expired), shadowOf(d).getMessage().toString());
        // The alert cannot be dismissed with back; the user has to press its button.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // With no stored limit, the line stays empty and no expiry alert is raised.
        a = abrirComLicenca(perfil, null);
        assertEquals("", data(a).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changePasswordRefusesEmptyMismatchAndWrongOldPasswordThenChangesIt() {
        login(ATIVO, ATIVO_SENHA);
        CorridaListActivity a = launch(CorridaListActivity.class);
        Dialog d = menu(a, R.id.trocar_senha);
        EditText antiga = d.findViewById(R.id.changePasswordOld), nova = d.findViewById(R.id.changePasswordNew),
                confirma = d.findViewById(R.id.changePasswordConfirm);
        View salvar = d.findViewById(R.id.userSavePasswordButton);
        // The confirmation is still empty here, so the first save is refused with the
        // required-fields error, placed on the old-password field.
        antiga.setText("errada1");
        nova.setText("nova123");
        salvar.performClick();
        assertEquals("Todos os campos devem ser informados", antiga.getError().toString());
        // Now all three fields are filled but differ, so the mismatch error goes on the
        // new-password field.
        confirma.setText("nova124");
        salvar.performClick();
        assertEquals("Senhas informadas não conferem", nova.getError().toString());

        // Fields now match, so the request reaches the server. The wrong old password is refused
        // there: a snackbar, the dialog stays open and the server keeps the old password.
        confirma.setText("nova123");
        salvar.performClick();
        waitFor(() -> snackbar(a) != null);
        assertEquals("Senha atual incorreta.", snackbar(a));
        assertTrue(d.isShowing());
        assertEquals(ATIVO_SENHA, server.piloto(ATIVO).senha);

        // With the right old password, the dialog closes, a success snackbar appears, the server
        // holds the new password, and a fresh login with it works.
        antiga.setText(ATIVO_SENHA);
        salvar.performClick();
        waitFor(() -> !d.isShowing());
        waitFor(() -> "Senha alterada com sucesso!".equals(snackbar(a)));
        assertEquals("nova123", server.piloto(ATIVO).senha);
        assertEquals(ATIVO, login(ATIVO, "nova123").getUsuario().getEmail());
    }

    /** Registers the device as the login does (RegistrationIntentService), waiting for its server id. */
    private void registrarAparelho() {
        // Runs the registration service in this thread, as the login would, so a device is created
        // on the server.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                .create().startCommand(0, 1);
        // The device id is written to these preferences only after the server answers, so an empty
        // value means registration has not finished.
        waitFor(() -> !app.getSharedPreferences(RegistrationIntentService.PREFS_DEVICE, Context.MODE_PRIVATE)
                .getString(RegistrationIntentService.PREFS_FIELD_ID, "").isEmpty());
        assertEquals(1, server.aparelhos.size());
    }

    @Test
    public void logoutUnregistersTheDeviceClearsTheSessionAndShowsTheLoginForm() {
        login(ATIVO, ATIVO_SENHA);
        registrarAparelho();
        CorridaListActivity a = launch(CorridaListActivity.class);
        // Logout goes through the drawer item. Its dialog return is unused because logout finishes
        // the screen instead.
        menu(a, R.id.logout);
        waitFor(a::isFinishing);
        // The device entry is removed from the server and the stored profile is cleared before the
        // screen finishes.
        assertTrue(server.aparelhos.isEmpty());
        assertNull(UserProfileManager.getUserProfile(app));
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Opening MainActivity with the intent logout started must show the login form rather than
        // move on.
        MainActivity main = launch(MainActivity.class, next);
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.email).isShown());
    }

    @Test
    public void logoutTheServerRefusesKeepsTheSession() {
        login(ATIVO, ATIVO_SENHA);
        registrarAparelho();
        // Deleting the device on the server side makes the unregister call fail. The app then
        // shows the logout error and keeps the screen and the stored profile.
        server.aparelhos.clear();
        CorridaListActivity a = launch(CorridaListActivity.class);
        menu(a, R.id.logout);
        waitFor(() -> snackbar(a) != null);
        assertEquals(app.getString(R.string.action_logout_error), snackbar(a));
        assertFalse(a.isFinishing());
        assertNotNull(UserProfileManager.getUserProfile(app));
    }
}
