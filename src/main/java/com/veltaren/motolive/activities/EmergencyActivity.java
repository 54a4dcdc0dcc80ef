/*
 * Screen where the logged-in employee sends an emergency request. The user picks a category in the
 * spinner and types a description; pressing the button checks the category, maps it to a
 * one-letter code and queues an authenticated POST through the application's request queue. On
 * success a dialog that cannot be dismissed any other way offers only OK, which closes the screen.
 * On failure an error snackbar appears and the form stays open, so the user can press again.
 */
package com.veltaren.motolive.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.base.MyBaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class EmergencyActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Declared final so the click listener below can read the selection when the button is
        // pressed.
        final Spinner categorias = (Spinner) findViewById(R.id.spinner_category);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.emergency_categoria, R.layout.spinner_layout);
        categorias.setAdapter(adapter);

        Button btn = (Button) findViewById(R.id.bt_socorrame);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String categoria_selecionada = "";
                int cat = categorias.getSelectedItemPosition();
                // Position 0 counts as no category chosen, so nothing is sent until the user picks
                // another entry.
                if(cat == 0) {
                    showErrorSnackbar("Deve escolher uma categoria, para pedir ajuda.");
                    return ;
                } else {
                    // Codes depend on the order of the emergency_categoria array. For example,
                    // position 2 sends "Q". Moving entries in that array changes which code each
                    // label sends.
                    switch(cat) {
                        case 1:
                            categoria_selecionada = "A";
                            break;
                        case 2:
                            categoria_selecionada = "Q";
                            break;
                        case 3:
                            categoria_selecionada = "R";
                            break;
                    }
                }

                String descricao = ((EditText) findViewById(R.id.descricao_emergencia)).getText().toString();
                long id_user = UserProfileManager.getUserID(EmergencyActivity.this);

                HashMap<String, String> params = new HashMap<>();
                // The employee is sent as a resource path built from the stored user id. For
                // example, id 42 gives "/api/v1/funcionario/42/".
                params.put("funcionario", "/api/v1/funcionario/" + id_user + "/");
                params.put("obs", descricao);
                params.put("categoria", categoria_selecionada);

                // The signed request is built here with the listeners below. Each button press
                // builds and queues a new request.
                JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(EmergencyActivity.this,
                        "https://api.example/api/v1/emergencia/", params, createEmergencySuccessListener(), createMyReqErrorListener());

                MyApplication.addToRequestQueue(myReq);
            }
        });


    }


    private Response.Listener<JSONObject> createEmergencySuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE OK >>> ", response.toString());

                AlertDialog.Builder alert = new AlertDialog.Builder(EmergencyActivity.this);
                alert.setTitle(R.string.app_name);

                // -- Mensagem informando ao usuário que sua solicitação foi enviada --
                alert.setMessage("Sua solicitação foi enviada com sucesso, aguarde breve entraremos em contato.");

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EmergencyActivity.this.finish();
                    }
                });

                AlertDialog dialog = alert.create();
                // Both flags are off, so neither a touch outside nor Back closes the dialog. Only
                // OK closes it, and OK also finishes the activity.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // No state is changed, so the category and description stay as typed for another
                // attempt.
                showErrorSnackbar("Houve um erro com a solicitação, por favor tente novamente.");
            }
        };
    }

    /**
     * Método ignorado
     * @param intent - informação
     */
    @Override
    protected void onReceiveNotification(Intent intent) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu has no items. The toolbar's
        // Up arrow still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Qualquer item do menu (inclusive Home/Up) fecha a tela
        item.getItemId();

        // Any item closes the screen, including the Up arrow enabled in onCreate. The item id is
        // never checked.
        finish();
        return super.onOptionsItemSelected(item);
    }


}
