/*
 * Shows the customer of a finished ride, with name, reformatted ride time and photo taken from
 * intent extras, and lets the driver rate them. The rate button reads the stars and the note and
 * hands them to evaluateCustomer, which queues an authenticated JSON POST on the application's
 * shared queue. The screen then opens the ride list and closes without waiting for a reply. Back
 * also leads to the ride list.
 */
package com.veltaren.motolive.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;

import java.util.HashMap;

public class AvaliarClienteActivity extends AppCompatActivity {

    private long corridaId;
    private long clienteId;
    private long taxistaId;
    private String timeCorrida;
    private String nomeCliente;

    private float nota;
    private Uri imageUri;
    /**
     * Form field names for the rating endpoint; the rated user is the customer and the rater is
     * the driver.
     */
    private final String CORRIDAIDPARAM = "corrida";
    private final String CLIENTEIDPARAM = "avaliado";
    private final String TAXISTAIDPARAM = "avaliador";
    private final String NOTAPARAM = "nota";
    private final String OBSEVACAOPARAM = "obs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco has to be initialized before the layout is inflated, because the layout contains
        // a SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_avaliar_cliente);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // An absent extra leaves its id at 0 or its string null.
            if (bundle.containsKey("idCorrida")) {
                corridaId = bundle.getLong("idCorrida");
            }
            if (bundle.containsKey("idCliente")) {
                clienteId = bundle.getLong("idCliente");
            }
            if (bundle.containsKey("idTaxista")) {
                taxistaId = bundle.getLong("idTaxista");
            }
            if (bundle.containsKey("timeCorrida")) {
                timeCorrida = bundle.getString("timeCorrida");
            }
            if (bundle.containsKey("nomeCliente")) {
                nomeCliente = bundle.getString("nomeCliente");
            }
            if (bundle.containsKey("clienteFoto")) {
                // The extra holds a server-relative path, so the API host is prefixed to make a
                // full URL.
                imageUri = Uri.parse("https://ride-api.example" + bundle.getString("clienteFoto"));
            }

            TextView nomeClienteView = (TextView) findViewById(R.id.cliente_nome);
            TextView time = (TextView) findViewById(R.id.cliente_data_e_hora);
            SimpleDraweeView imagemView = (SimpleDraweeView) findViewById(R.id.cliente_foto);

            nomeClienteView.setText(nomeCliente);
            // Converts "yyyy-MM-ddTHH:mm:ss" into "dd/MM/yyyy HH:mm:ss"
            String[] dataEHora = timeCorrida.split("T");
            // The date half splits into [year, month, day] and is rebuilt in reverse order with
            // slashes, then the time half is appended unchanged.
            String[] partesData = dataEHora[0].split("-");
            String dataFormatada = partesData[2] + "/" + partesData[1] + "/" + partesData[0] + " " + dataEHora[1];
            time.setText(dataFormatada);
            // The photo is set only when the extra was given and the layout has the view.
            if (imageUri != null && imagemView != null) {
                imagemView.setImageURI(imageUri);
            }
        }

        Button bt_avaliar_cliente = (Button) findViewById(R.id.bt_avaliar_cliente);
        bt_avaliar_cliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling the button first keeps repeat taps from posting the rating twice.
                v.setEnabled(false);
                RatingBar rating = (RatingBar) findViewById(R.id.rb_avaliar);
                EditText obsView = (EditText) findViewById(R.id.avaliacaoObs);
                // The cast drops any half star, so 3.5 is sent as 3.
                int nota = (int) rating.getRating();
                String obs = obsView.getText().toString();

                // The request is only queued; the navigation below happens whether or not it later
                // succeeds.
                evaluateCustomer(corridaId, taxistaId, clienteId, nota, obs);
                Intent intent = new Intent(AvaliarClienteActivity.this, CorridaListActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Default handling finishes this screen; starting the ride list afterwards makes back land
        // there.
        super.onBackPressed();
        Intent intent = new Intent(this, CorridaListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_avaliar_cliente, menu);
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

    /**
     * Argument order is ride, driver, customer, the same order the click handler passes them.
     */
    private void evaluateCustomer(long idCorrida, long idTaxista, long idCliente, int nota, String obs) {

        String url = "https://ride-api.example/api/v1/avaliacao/";
        HashMap<String, String> params = new HashMap<String, String>();
        // Related records go as API resource paths built from their ids, e.g. ride 12 becomes
        // /api/v1/corrida/12/.
        params.put(CORRIDAIDPARAM, "/api/v1/corrida/" + idCorrida + "/");
        params.put(TAXISTAIDPARAM, "/api/v1/user/" + idTaxista + "/");
        params.put(CLIENTEIDPARAM, "/api/v1/user/" + idCliente + "/");
        params.put(NOTAPARAM, String.valueOf(nota));
        params.put(OBSEVACAOPARAM, obs);

        JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(this, url, params, null, null);
        MyApplication.addToRequestQueue(myReq);
    }

}
