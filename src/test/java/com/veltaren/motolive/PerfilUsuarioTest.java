/*
 * Tests the driver profile screen and the support screen. The profile screen opens from the
 * drawer, shows the stored data, warns when a locked field is touched, sends a changed plate, and
 * returns a result that makes the list refresh the header photo. Saving is refused with field
 * errors when document images or required fields are empty, and nothing is sent then. Fields the
 * profile lacks stay open for editing. The support screen reports a denied contacts permission and
 * only starts a chat intent when the chat package is installed.
 */
package com.veltaren.motolive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.PerfilUsuarioActivity;
import com.veltaren.motolive.activities.SuporteActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PerfilUsuarioTest extends AppTestBase {

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileFromTheDrawerShowsSavesAndRefreshesTheHeader() {
        UserProfile perfil = login(ATIVO, ATIVO_SENHA);
        // documents already on file, the plate still missing (so its field is open)
        perfil.setImagem("/media/funcionario/11_imagem.jpg");
        perfil.setCnhImagem("/media/funcionario/11_cnh.jpg");
        perfil.setRenavanImagem("/media/funcionario/11_renavan.jpg");
        perfil.setPlacaMoto("");
        UserProfileManager.saveUserProfile(app, perfil);
        // The server's profile gains a thumbnail, so the answer to the save carries it and the app
        // stores it.
        server.piloto(ATIVO).profile.addProperty("thumbnail", "/media/funcionario/thumbnail/11.jpg");

        CorridaListActivity lista = launch(CorridaListActivity.class);
        NavigationView nav = (NavigationView) lista.findViewById(R.id.nav_view);
        lista.onNavigationItemSelected(nav.getMenu().findItem(R.id.editar_perfil));
        // The drawer item starts the profile screen for a result. Its intent is reused to launch
        // it and later to deliver the result.
        Intent abrir = shadowOf(lista).getNextStartedActivityForResult().intent;
        SimpleDraweeView foto = nav.getHeaderView(0).findViewById(R.id.nav_header_user_image);
        // The header has no image controller before the save.
        assertNull(foto.getController());
        PerfilUsuarioActivity p = launch(PerfilUsuarioActivity.class, abrir);
        assertEquals("João Ribeiro", texto(p, R.id.profileFullName));
        assertEquals(ATIVO, texto(p, R.id.profileEmail));
        assertEquals("Honda CG 160", texto(p, R.id.profileModeloMoto));

        // The CPF field can't be edited, so touching it shows the forbidden-edit alert.
        p.findViewById(R.id.profileCPF).performClick();
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_msg_edit_forbidden), shadowOf(aviso).getMessage().toString());

        ((EditText) p.findViewById(R.id.profileMotoPlaca)).setText("XYZ-9876");
        p.findViewById(R.id.profileSaveButton).performClick();
        // A successful save finishes the profile screen with RESULT_OK. The server and the stored
        // profile both hold the new plate, and the thumbnail from the server's answer is stored.
        waitFor(p::isFinishing);
        assertEquals("XYZ-9876", server.piloto(ATIVO).profile.get("moto_placa").getAsString());
        assertEquals("XYZ-9876", UserProfileManager.getUserProfile(app).getPlacaMoto());
        assertEquals("/media/funcionario/thumbnail/11.jpg", UserProfileManager.getThumbnail(app));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // Delivering the result back to the list makes it reload the header, which now gets a
        // photo controller.
        shadowOf(lista).receiveResult(abrir, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertNotNull(foto.getController());
    }

    @Test
    public void saveRefusesMissingDocumentsAndEmptyFieldsWithoutSending() {
        // A profile straight from login has no document images here, so the save below fails on
        // every image requirement.
        login(ATIVO, ATIVO_SENHA);
        PerfilUsuarioActivity p = launch(PerfilUsuarioActivity.class);
        EditText cnh = (EditText) p.findViewById(R.id.profileCNH), renavan = (EditText) p.findViewById(R.id.profileRenavan),
                placa = (EditText) p.findViewById(R.id.profileMotoPlaca);
        placa.setText("");
        p.findViewById(R.id.profileSaveButton).performClick();
        assertEquals(app.getString(R.string.error_cnh_imagem_obrigatorio), cnh.getError().toString());
        assertEquals(app.getString(R.string.error_renavan_imagem_obrigatorio), renavan.getError().toString());
        // The empty plate gets its own error, and the missing profile photo is reported on its
        // label.
        assertEquals(app.getString(R.string.error_moto_placa_obrigatorio), placa.getError().toString());
        assertEquals(app.getString(R.string.error_field_required),
                ((TextView) p.findViewById(R.id.userImagemPerfilLabel)).getError().toString());
        // Once the CNH number is also empty, the CNH field's error switches from the missing image
        // to the missing number.
        cnh.setText("");
        p.findViewById(R.id.profileSaveButton).performClick();
        assertEquals(app.getString(R.string.error_cnh_obrigatorio), cnh.getError().toString());
        settle();
        assertFalse(p.isFinishing());
        // The server still holds the plate it started with, so nothing was sent.
        assertEquals("ABC-1234", server.piloto(ATIVO).profile.get("moto_placa").getAsString());
    }

    @Test
    public void fieldsAndDocumentImagesTheProfileLacksStayEditable() {
        UserProfile perfil = login(ATIVO, ATIVO_SENHA);
        perfil.setPlacaMoto("");
        UserProfileManager.saveUserProfile(app, perfil);
        PerfilUsuarioActivity p = launch(PerfilUsuarioActivity.class);
        EditText placa = (EditText) p.findViewById(R.id.profileMotoPlaca);
        // The plate is empty in the stored profile, so touching it gives no warning and it accepts
        // input.
        placa.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(placa.isFocusableInTouchMode());
        // A missing document image can still be chosen: tapping it opens the image source dialog.
        p.findViewById(R.id.profileCNHImage).performClick();
        assertEquals("Imagem da:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void supportContactIsNotWrittenWhenWriteContactsIsDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        SuporteActivity s = launch(SuporteActivity.class);
        // Delivers the permission result directly with the screen's request code. Read is granted
        // but write is denied.
        s.onRequestPermissionsResult(122, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_read_write_contacts_error), snackbar(s));
        // No contact operation was applied to the contacts provider.
        assertTrue(shadowOf(s.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
    }

    @Test
    public void supportOpensTheWhatsappChatOnlyWhenInstalled() {
        SuporteActivity s = launch(SuporteActivity.class);
        // Without the chat package installed, the button shows an error snackbar and starts
        // nothing.
        s.findViewById(R.id.fab).performClick();
        assertEquals(app.getString(R.string.activity_suporte_error_whatsapp_not_found), snackbar(s));
        assertNull(nextStarted());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // After the package is registered with the shadow package manager, a new screen's button
        // starts a SENDTO intent. It carries the smsto: support number and is limited to that
        // package.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        s = launch(SuporteActivity.class);
        s.findViewById(R.id.fab).performClick();
        Intent chat = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals("smsto:" + app.getString(R.string.whatsapp_number), chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());
    }
}
