package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.UsuarioInativoActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void loginFormLogsInAndOpensTheRides() {
        MainActivity main = launch(MainActivity.class);
        ((EditText) main.findViewById(R.id.email)).setText(ATIVO);
        ((EditText) main.findViewById(R.id.password)).setText(ATIVO_SENHA);
        main.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(main::isFinishing);
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(CorridaListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startRoutesByTheStoredSessionPassingThePushOn() {
        MainActivity main = launch(MainActivity.class);
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.email));
        assertNull(nextStarted());

        login(ATIVO, ATIVO_SENHA);
        Intent push = new Intent(app, MainActivity.class).putExtra("notificacao_tipo", "corrida");
        assertTrue(launch(MainActivity.class, push).isFinishing());
        Intent next = nextStarted();
        assertEquals(CorridaListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("corrida", next.getStringExtra("notificacao_tipo"));

        LoginHmac.logout(app);
        login(INATIVO, INATIVO_SENHA);
        assertTrue(launch(MainActivity.class).isFinishing());
        assertEquals(UsuarioInativoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequestAndAWrongPasswordShowsTheServersRefusal() {
        MainActivity main = launch(MainActivity.class);
        EditText email = (EditText) main.findViewById(R.id.email), senha = (EditText) main.findViewById(R.id.password);
        senha.setText(ATIVO_SENHA);
        main.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(main.getString(R.string.error_field_required), String.valueOf(email.getError()));
        email.setText(ATIVO);
        senha.setText("");
        main.findViewById(R.id.email_sign_in_button).performClick();
        assertNull(email.getError());
        assertEquals(main.getString(R.string.error_field_required), String.valueOf(senha.getError()));
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.login_progress).getVisibility());
        assertNull(snackbar(main));
        assertNull(UserProfileManager.getUserProfile(app));

        senha.setText("errada");
        main.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> snackbar(main) != null);
        assertEquals("Usuário ou senha inválidos.", snackbar(main));
        assertEquals(View.GONE, main.findViewById(R.id.login_progress).getVisibility());
        assertFalse(main.isFinishing());
        assertNull(UserProfileManager.getUserProfile(app));
    }
}
