package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.veltaren.motolive.activities.CorridaListActivity;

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
}
