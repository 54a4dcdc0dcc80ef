/*
 * Shows a cancel-ride confirmation screen with a single button. Clicking it only starts
 * MainActivity; nothing here sends a request, and this screen does not call finish().
 */
package com.veltaren.motolive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.veltaren.motolive.MainActivity;
import com.veltaren.motolive.R;

public class CancelarCorridaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelar_corrida);

        Button bt_cancelar_corrida = (Button) findViewById(R.id.bt_cancelar_corrida_definitivo);
        // The button is made visible in code, whatever visibility the layout gives it.
        bt_cancelar_corrida.setVisibility(View.VISIBLE);
        bt_cancelar_corrida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cancelar_corrida = new Intent(CancelarCorridaActivity.this, MainActivity.class);
                startActivity(cancelar_corrida);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancelar_corrida, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is reported as handled but does nothing.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
