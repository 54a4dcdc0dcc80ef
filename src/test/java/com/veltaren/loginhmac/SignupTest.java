/*
 * Robolectric tests of the signup screen `UsuarioActivity`. One test fills the form, picks three
 * photos through the camera/gallery dialog, accepts the terms, and checks what the test server
 * stored and the screen the app opens next. Others cover the error for a taken e-mail and each
 * field's validation message. The last two exercise the `Mask` input formatter and `BitmapUtil`.
 * Robolectric does not start the activities an app requests, so the helpers read each requested
 * intent from the shadow activity and send back the result the real picker would give.
 */
package com.veltaren.loginhmac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltaren.loginhmac.activities.UsuarioActivity;
import com.veltaren.loginhmac.utils.Mask;
import com.veltaren.motolive.AppTestBase;
import com.veltaren.motolive.MainActivity;
import com.veltaren.motolive.activities.UsuarioInativoActivity;
import com.veltaren.utils.BitmapUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import standin.StandInServer;

public class SignupTest extends AppTestBase {
    /**
     * An e-mail that the server does not yet have.
     */
    private static final String NOVO = "carla.nunes@example.com";

    @Test
    public void signupSendsTheFormAndPhotosThenTheStartShowsTheWaitingScreen() throws IOException {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(com.veltaren.motolive.R.id.sign_up_button).performClick();
        // Sign-up is started for a result, which the test later hands back by hand.
        ShadowActivity.IntentForResult signup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UsuarioActivity.class.getName(), signup.intent.getComponent().getClassName());

        // Robolectric only records the intent, so the signup activity is launched directly.
        UsuarioActivity a = launch(UsuarioActivity.class);
        fill(a, NOVO);
        // The 600x400 gallery photo is shown at 300x200. Its MediaStore orientation of 90 becomes
        // the view's rotation.
        assertArrayEquals(new int[]{300, 200}, size(((ImageView) a.findViewById(R.id.imagePerfil))));
        assertEquals(90f, a.findViewById(R.id.imagePerfil).getRotation(), 0);
        // The camera photo of 1800x1200 is shown at 900x600, while the 400x300 file below keeps
        // its size.
        assertArrayEquals(new int[]{900, 600}, size(((ImageView) a.findViewById(R.id.profileCNHImage))));
        assertArrayEquals(new int[]{400, 300}, size(((ImageView) a.findViewById(R.id.profileRenavanImage))));
        acceptTerms(a);

        // The server's answer arrives as a dialog whose message contains "sucesso".
        waitFor(() -> dialogSays("sucesso"));
        StandInServer.Piloto p = server.piloto(NOVO);
        JsonObject u = p.user();
        // A new account starts inactive.
        assertFalse(p.ativo());
        // The full name "Marta Ávila Souza" is split at the first space into first and last name.
        assertEquals("Marta", u.get("first_name").getAsString());
        assertEquals("Ávila Souza", u.get("last_name").getAsString());
        // The CPF and RG are stored in the masked form the fields laid out.
        assertEquals("123.456.789-01", p.profile.get("cpf").getAsString());
        assertEquals("12345678-90", p.profile.get("rg").getAsString());
        // Each stored photo name points to an uploaded media entry on the server.
        for (String k : new String[]{"imagem", "cnh_imagem", "renavan_imagem"})
            assertTrue(k, server.media.containsKey(p.profile.get(k).getAsString()));
        // No alvará photo was picked, so its field is sent empty.
        assertEquals("", p.profile.get("alvara_imagem").getAsString());

        // The dialog's OK button finishes signup with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result is delivered to the main screen by hand. It then finishes and opens the
        // inactive-user screen.
        shadowOf(main).receiveResult(signup.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(UsuarioInativoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void takenEmailShowsTheServersMessageAndKeepsTheTerms() throws IOException {
        UsuarioActivity a = launch(UsuarioActivity.class);
        // This e-mail already belongs to a registered rider.
        fill(a, ATIVO);
        acceptTerms(a);
        waitFor(() -> dialogSays("Este e-mail já está cadastrado."));
        // After the error the terms view stays in front and the activity keeps running.
        assertEquals(View.VISIBLE, a.findViewById(R.id.form_terms_of_uso).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void eachFieldShowsItsOwnError() {
        UsuarioActivity a = launch(UsuarioActivity.class);
        // Saving an empty form sets an error on every required field and does not show the terms.
        a.findViewById(R.id.userSaveButton).performClick();
        assertError(a, R.id.userPassword, R.string.error_short_password);
        assertError(a, R.id.userEmail, R.string.error_field_required);
        assertError(a, R.id.userPhone, R.string.error_telefone_obrigatorio);
        assertError(a, R.id.profileRG, R.string.error_rg_obrigatorio);
        assertError(a, R.id.profileCPF, R.string.error_cpf_obrigatorio);
        assertError(a, R.id.profileCNH, R.string.error_cnh_obrigatorio);
        assertError(a, R.id.profileRenavan, R.string.error_renavan_obrigatorio);
        assertError(a, R.id.profileMotoPlaca, R.string.error_moto_placa_obrigatorio);
        assertError(a, R.id.profileModeloMoto, R.string.error_moto_modelo_obrigatorio);
        assertError(a, R.id.profileEstado, R.string.error_estado_obrigatorio);
        assertError(a, R.id.profileCidade, R.string.error_cidade_obrigatorio);
        assertError(a, R.id.userFullName, R.string.error_invalid_fullname);
        assertError(a, R.id.userImagemPerfilLabel, R.string.error_field_required);
        assertEquals(View.GONE, a.findViewById(R.id.form_terms_of_uso).getVisibility());

        // These mismatched confirmations, and CNH and Renavan numbers without photos, each give
        // their own error. A two-word name now passes.
        type(a, R.id.userPassword, "abc1"); type(a, R.id.userPasswordConfirm, "abc2");
        type(a, R.id.userEmail, "a@b.com"); type(a, R.id.userEmailConfirm, "a@b.co");
        type(a, R.id.profileCNH, "123"); type(a, R.id.profileRenavan, "456");
        type(a, R.id.userFullName, "João da Silva");
        a.findViewById(R.id.userSaveButton).performClick();
        assertError(a, R.id.userPassword, R.string.error_diferent_password);
        assertError(a, R.id.userEmail, R.string.error_diferent_email);
        assertError(a, R.id.profileCNH, R.string.error_cnh_imagem_obrigatorio);
        assertError(a, R.id.profileRenavan, R.string.error_renavan_imagem_obrigatorio);
        assertNull(((TextView) a.findViewById(R.id.userFullName)).getError());

        // Here the pairs match but the values are invalid: a password with "!", an e-mail with no
        // dot in the domain, and a name with "!".
        type(a, R.id.userPassword, "abc!"); type(a, R.id.userPasswordConfirm, "abc!");
        type(a, R.id.userEmail, "a@bcom"); type(a, R.id.userEmailConfirm, "a@bcom");
        type(a, R.id.userFullName, "João!");
        a.findViewById(R.id.userSaveButton).performClick();
        assertError(a, R.id.userPassword, R.string.error_invalid_password);
        assertError(a, R.id.userEmail, R.string.error_invalid_email);
        assertError(a, R.id.userFullName, R.string.error_invalid_fullname);

        // A three-character password of valid characters gets the short-password error, the same
        // one the empty password got.
        type(a, R.id.userPassword, "abc"); type(a, R.id.userPasswordConfirm, "abc");
        a.findViewById(R.id.userSaveButton).performClick();
        assertError(a, R.id.userPassword, R.string.error_short_password);
    }

    @Test
    public void masksLayTypedDigitsAndFollowDeletes() {
        EditText cpf = masked("###.###.###-##"), rg = masked("########-##");
        // Only digits fill `#` slots, so the "a" is dropped, and digits after the last slot are
        // ignored (11 of the 14 are used).
        for (char c : "1a2345678901234".toCharArray()) cpf.getText().append(c);
        assertEquals("123.456.789-01", cpf.getText().toString());
        // The cursor stays at the end after each formatted insert.
        assertEquals(cpf.length(), cpf.getSelectionEnd());
        cpf.getText().delete(cpf.length() - 1, cpf.length());
        assertEquals("123.456.789-0", cpf.getText().toString());
        // Deleting the last digit also drops the separator before it, so "123.456.789-" becomes
        // "123.456.789".
        cpf.getText().delete(cpf.length() - 1, cpf.length());
        assertEquals("123.456.789", cpf.getText().toString());
        for (char c : "1234567890".toCharArray()) rg.getText().append(c);
        assertEquals("12345678-90", rg.getText().toString());
        // Deleting "-90" at once leaves only the first eight digits.
        rg.getText().delete(8, 11);
        assertEquals("12345678", rg.getText().toString());
        rg.getText().clear();
        assertEquals("", rg.getText().toString());
    }

    @Test
    public void resizeBoundsKeepsAspectNeverEnlargesAndReadsTheMediaStore() throws IOException {
        // 1800x1200 into 900x900 scales by min(0.5, 0.75) = 0.5, and 600x1200 into 300x300 scales
        // by 0.25.
        assertArrayEquals(new int[]{900, 600}, size(BitmapUtil.resize(Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888), 900, 900)));
        assertArrayEquals(new int[]{150, 300}, size(BitmapUtil.resize(Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888), 300, 300)));
        Bitmap small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // 200x100 fits within 300x300 (scale 1.5), so the same bitmap comes back unchanged.
        assertSame(small, BitmapUtil.resize(small, 300, 300));
        assertNull(BitmapUtil.resize(null, 300, 300));

        Uri file = Uri.fromFile(new File("/tmp/x.jpg")), media = mediaRow("/sdcard/foto.jpg", 90);
        // A file URI has no MediaStore row here, so the path is the URI's own and the orientation
        // defaults to 0.
        assertEquals("/tmp/x.jpg", BitmapUtil.getRealPathFromURI(app, file));
        assertEquals(0, BitmapUtil.getOrientation(app, file));
        assertEquals("/sdcard/foto.jpg", BitmapUtil.getRealPathFromURI(app, media));
        assertEquals(90, BitmapUtil.getOrientation(app, media));
    }

    /** A MediaStore row, as the gallery or the camera leaves it. */
    private Uri mediaRow(String path, int orientation) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        // The row is inserted with its orientation, and its file path is then written by
        // `setPath`.
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        setPath(row, path);
        return row;
    }

    /**
     * Writes the DATA column, which `BitmapUtil.getRealPathFromURI` reads as the file path.
     */
    private void setPath(Uri row, String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, path);
        app.getContentResolver().update(row, v, null, null);
    }

    private EditText masked(String mask) {
        EditText e = new EditText(app);
        // A bare `EditText` with the mask's text watcher lets the formatter be tested outside any
        // activity.
        e.addTextChangedListener(Mask.insert(mask, e));
        return e;
    }

    /**
     * Fills every field with valid values, typing raw digits for the RG and CPF so their masks
     * format them. It then picks three photos, one through each route: a MediaStore row rotated
     * 90°, the camera, and a plain file URI.
     */
    private void fill(UsuarioActivity a, String email) throws IOException {
        type(a, R.id.userFullName, "Marta Ávila Souza");
        type(a, R.id.userEmail, email); type(a, R.id.userEmailConfirm, email);
        type(a, R.id.userPassword, "senha1"); type(a, R.id.userPasswordConfirm, "senha1");
        type(a, R.id.userPhone, "11987654321");
        type(a, R.id.profileCidade, "Campinas"); type(a, R.id.profileEstado, "SP");
        type(a, R.id.profileRG, "1234567890"); type(a, R.id.profileCPF, "12345678901");
        type(a, R.id.profileCNH, "98765"); type(a, R.id.profileRenavan, "54321");
        type(a, R.id.profileModeloMoto, "CG 160"); type(a, R.id.profileMotoPlaca, "ABC1D23");
        pick(a, R.id.imagePerfil, null, mediaRow(jpeg(600, 400).getPath(), 90));
        pick(a, R.id.profileCNHImage, jpeg(1800, 1200), null);
        pick(a, R.id.profileRenavanImage, null, Uri.fromFile(jpeg(400, 300)));
    }

    private void acceptTerms(UsuarioActivity a) {
        // The first save only validates and switches from the form to the terms page.
        a.findViewById(R.id.userSaveButton).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.form_terms_of_uso).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.user_form).getVisibility());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.web_terms_of_use)).getLastLoadedUrl().contains("termos"));
        View accept = a.findViewById(R.id.userSaveButton2);
        // Accepting stays disabled until the checkbox is ticked.
        assertFalse(accept.isEnabled());
        a.findViewById(R.id.checkbox_aceito).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
    }

    /** Chooses camera or gallery in the slot's dialog and answers the started picker with the photo (a Uri for the gallery). */
    private void pick(UsuarioActivity a, int slot, File camera, Uri gallery) {
        a.findViewById(slot).performClick();
        // The neutral button chooses the camera, and the negative button chooses the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(camera != null ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent, answer = new Intent();
        if (camera != null) {
            // The camera writes to the URI that the app passed as EXTRA_OUTPUT, so the photo's
            // file path is stored in that row.
            setPath((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT), camera.getPath());
        } else {
            answer.setData(gallery);
        }
        // Answers the picker's request with RESULT_OK. A gallery answer carries the chosen URI as
        // data, and a camera answer carries none.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    private static File jpeg(int w, int h) throws IOException {
        // Writes a black JPEG of the given size with the desktop ImageIO, as a temp file removed
        // when the JVM exits.
        File f = File.createTempFile("foto", ".jpg");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    private static int[] size(ImageView v) {
        // Reads the size of the bitmap the view shows, so the view must hold a `BitmapDrawable`.
        return size(((BitmapDrawable) v.getDrawable()).getBitmap());
    }

    private static int[] size(Bitmap b) {
        return new int[]{b.getWidth(), b.getHeight()};
    }

    private static boolean dialogSays(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // True only while the latest dialog is showing and its message contains the text.
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void assertError(Activity a, int id, int error) {
        // `String.valueOf` turns a missing error into "null", so a field without an error fails
        // the comparison.
        assertEquals(a.getString(error), String.valueOf(((TextView) a.findViewById(id)).getError()));
    }
}
