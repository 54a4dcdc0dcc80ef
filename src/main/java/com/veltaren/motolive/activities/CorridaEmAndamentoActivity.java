/*
 * Shows a ride in progress to the pilot who accepted it. solicitacaoDeMoto_card reads the ride
 * JSON from the launch extras or the saved state, stores it in shared preferences, fills the
 * client card and wires the finish and cancel buttons, which send authenticated POSTs. Each
 * location passed to handleNewLocation is sent to the server; the first one with a map and a
 * client position also starts a one-time route drawing, and later ones move the pilot's marker.
 * The ID fields, the client geolocation and the stored preferences are shared state: the buttons,
 * the map code and the finish listener all read what the card loader wrote. A cancelled-ride
 * notification clears that state and returns to the ride list.
 */
package com.veltaren.motolive.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.base.MyLocationBaseActivity;
import com.veltaren.motolive.domain.conta.models.Conta;
import com.veltaren.motolive.domain.rh.listeners.FuncionarioSendLocationListener;
import com.veltaren.motolive.domain.rh.models.Funcionario;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.motolive.utils.GMapV2Direction;
import com.veltaren.notificacao.gcm.models.Notificacao;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class CorridaEmAndamentoActivity extends MyLocationBaseActivity {

    /**
     * corrida_id and id_task are filled by solicitacaoDeMoto_card and sent as POST params by both
     * buttons; the start time is trimmed and passed to the evaluation screen when finishing
     * succeeds.
     */
    private String corrida_id;
    private String horario_de_inicio_da_notificacao;
    private String id_task;

    private String piloto_id;

    private String usuario_nome;

    /**
     * Client position as "lat,lng". It stays null until a ride parses, which keeps
     * setUpMarkersIfNeeded from starting a route.
     */
    private String geolocation_cliente;

    private String c_address;


    private GoogleMap mMap;
    /**
     * Last pilot position, 0 until a fix arrives. handleNewLocation writes it on the caller's
     * thread and setUpMap's worker thread writes it too.
     */
    double longitude = 0;
    double latitude = 0;
    /**
     * Built on the route worker thread and added to the map by the runnable that thread posts to
     * the main looper.
     */
    PolylineOptions rectLine;
    Toolbar toolbar=null;
    Marker myMarker = null;
    /**
     * Set true just before the route thread starts. Nothing in this class sets it back, so a route
     * is requested at most once per activity instance.
     */
    private boolean mSettingUpMap = false;
    public SimpleDraweeView mImage;

    /**
     * Holds the notificacao_obj and notificacao_extras strings. It is kept only once the ride JSON
     * has parsed, so onSaveInstanceState saves nothing for an invalid request.
     */
    private Bundle mCorridaAceitaBundle;

    /**
     * One preferences file holds the ride JSON and its extras under the two keys below;
     * clearCorridaEmAndamento wipes the whole file.
     */
    public static final String PREFS_CORRIDA_EM_ANDAMENTO = "corridaandamentoprefs";
    public static final String PREFS_FIELD_CORRIDA_JSON = "corrida_json";
    public static final String PREFS_FIELD_EXTRAS_JSON = "extras_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco has to be initialized before the layout inflates its SimpleDraweeViews, so this
        // call comes before setContentView.
        Fresco.initialize(this);

        setContentView(R.layout.activity_corrida_em_andamento);

        toolbar=(Toolbar) findViewById(R.id.toolbar_main);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // onSaveInstanceState writes the same two keys the launching intent carries, so a
        // recreated screen loads the ride the same way as a first launch.
        if (savedInstanceState != null) {
            solicitacaoDeMoto_card(savedInstanceState);
        } else {
            solicitacaoDeMoto_card(getIntent().getExtras());
        }

        // The map fragment only exists after setContentView, so the map lookup runs last.
        setUpMapIfNeeded();

    }


    /**
     * Salva dados corrida em andamento, permitindo a este componente ser recriado capaz de responder a notificacoes
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCorridaAceitaBundle is assigned once the ride's card is loaded, so a recreated screen
        // reads the ride back from outState.
        if (mCorridaAceitaBundle != null) {
            // Missing values are saved as "", which solicitacaoDeMoto_card reports as an invalid
            // request on recreation.
            outState.putString("notificacao_obj", mCorridaAceitaBundle.getString("notificacao_obj", ""));
            outState.putString("notificacao_extras", mCorridaAceitaBundle.getString("notificacao_extras", ""));
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /***********************
     * Permite componente reconhecer notificacao:
     *
     * Notificacao de corrida cancelada. se houver uma, nao dispara um alerta
     * Caso contrario, alerta usuario de uma solicitacao
     */
    @Override
    protected void onReceiveNotification(Intent intent) {
        // A cancelled-ride notification is handled entirely here; every other notification is
        // passed on to NotificationReceiver.notifyUser.
        if (checkCorridaCanceladaNotification(intent) == false) {
            NotificationReceiver.notifyUser(this, intent);
        }
    }

    @Override
    protected void handleNewLocation(Location newLocation) {
        // Formats the fix the same way as the client geolocation, e.g. latitude -3.1 and longitude
        // -60.0 give "-3.1,-60.0".
        String userGeolocation = newLocation.getLatitude() + "," + newLocation.getLongitude();
        // Called before the fields are updated. setUpMap takes the location itself, so that does
        // not matter for the route start.
        this.setUpMarkersIfNeeded(newLocation);

        this.latitude = newLocation.getLatitude();
        this.longitude = newLocation.getLongitude();

        // Update Marker
        if(this.myMarker != null){
            // The marker exists only after the route runnable has run. Before that, a fix only
            // updates the fields.
            this.myMarker.setPosition(new LatLng(this.latitude, this.longitude));
        }

        // Envia ao servidor
        Funcionario.sendLocationToServer(this, userGeolocation, new FuncionarioSendLocationListener() {
            @Override
            public void callbackUpdateLocation(boolean success, String msg) {
                if (success == false) {
                    Log.e("callbackUpdateLocation", "nao foi possivel enviar posicao ao servidor: " + msg);
                }
            }
        });
    }

    /***********************
     * Verifica se notificacao eh de "corrida cancelada"
     */
    protected boolean checkCorridaCanceladaNotification(Intent intent) {
        boolean its_corrida_cancelada = false;

        // hasExtra is checked first so getStringExtra cannot return null before equals. Only an
        // exact type match counts as a cancellation.
        if (intent.hasExtra("notificacao_tipo") == true &&
                intent.getStringExtra("notificacao_tipo").equals("corrida_uscancelada") == true) {
            // Stored ride data is cleared before leaving, so the cancelled ride is not read back
            // later.
            clearCorridaEmAndamento();

            showErrorSnackbar(getString(R.string.corrida_cancelada));
            prepareBackToApp();

            its_corrida_cancelada = true;
        }

        return its_corrida_cancelada;
    }

    private void prepareBackToApp() {
        // The two-second delay leaves the snackbar visible before the list screen opens and this
        // activity finishes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CorridaEmAndamentoActivity.this, CorridaListActivity.class);
                startActivity(intent);
                CorridaEmAndamentoActivity.this.finish();
            }
        }, 2000); // 2000 milliseconds delay
    }

    /*******************************
     * Limpar dados de corrida de sharedpreferences
     ********************************/
    private void clearCorridaEmAndamento() {
        // clear() removes every key in this file, both the ride JSON and the extras.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CORRIDA_EM_ANDAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Validates the bundle in two steps: an empty notificacao_obj, then a JSON that Corrida.parse
     * rejects. Either failure shows a snackbar and leaves the fields null and the buttons unwired,
     * so no route is drawn. Only a parsed ride fills the card and wires the buttons.
     */
    private void solicitacaoDeMoto_card(final Bundle bundle){
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CORRIDA_EM_ANDAMENTO, Context.MODE_PRIVATE);
        // The edits are applied only in the success branch, so a ride JSON that fails to parse is
        // never written even though it was put first.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String corrida_json = bundle.getString("notificacao_obj", "");
        Log.d(">>> CORRIDA JSON", corrida_json);

        if (corrida_json.isEmpty() == true) {
            showErrorSnackbar("Solicitação inválida");
        } else {
            editor.putString(PREFS_FIELD_CORRIDA_JSON, corrida_json);

            Corrida corrida = Corrida.parse(corrida_json);
            if (corrida == null) {
                showErrorSnackbar("Solicitação inválida");
            } else  {
                String notif_extras = bundle.getString("notificacao_extras", "");
                editor.putString(PREFS_FIELD_EXTRAS_JSON, notif_extras);
                editor.apply();
                mCorridaAceitaBundle = bundle;

                JsonObject extras = Notificacao.parseExtras(notif_extras);
                this.corrida_id = Long.toString(corrida.getId());
                // Missing extras become "" rather than null, so the POST params always hold
                // strings.
                this.id_task = extras.has("id_task") ? extras.get("id_task").getAsString() : "";
                this.horario_de_inicio_da_notificacao = extras.has("horario_de_inicio_da_notificacao")
                        ? extras.get("horario_de_inicio_da_notificacao").getAsString() : ""; // para tabela

                // The first name is shown in the card header and is also the client marker's
                // title.
                this.usuario_nome = corrida.getConta().getUsuario().getFirstName(); // para header card
                this.geolocation_cliente = corrida.getOrigem_geolocation(); // para cards
                this.c_address = corrida.getOrigem_address(); // para cards

                String c_cidade = corrida.getOrigem_cidade();
                String c_ref = corrida.getDescricao(); // para cards
                String c_distancia = extras.has("distancia_inicial") ? extras.get("distancia_inicial").getAsString() : ""; // para cards
                String c_telefone = corrida.getConta().getmTelefone();

                Uri imageUri = null;
                // The thumbnail wins; the full image is used only when the thumbnail is null or
                // empty. With neither, no URI is set and the view keeps its default.
                if (corrida.getConta().getThumbnail() != null && corrida.getConta().getThumbnail().isEmpty() == false) {
                    imageUri = Uri.parse("https://app.example" + corrida.getConta().getThumbnail());
                } else if (corrida.getConta().getImagem() != null && corrida.getConta().getImagem().isEmpty() == false) { // pega imagem somente se nao houver thumbnail
                    imageUri = Uri.parse("https://app.example" + corrida.getConta().getImagem());
                }

                // Assign value in the request card
                /// FOTO
                mImage = (SimpleDraweeView) findViewById(R.id.cliente_foto);
                if (imageUri != null) {
                    mImage.setImageURI(imageUri);
                }

                // NOME
                TextView cliente_nome = (TextView) findViewById(R.id.cliente_nome);
                cliente_nome.setText(usuario_nome);

                // telefone
                TextView cliente_telefone = (TextView) findViewById(R.id.cliente_telefone);
                cliente_telefone.setText(c_telefone);

                // Endereco cliente
                TextView cliente_endereco_ref = (TextView) findViewById(R.id.cliente_endereco);
                cliente_endereco_ref.setText(c_address);

                // cliente referencia (local)
                TextView cliente_ref = (TextView) findViewById(R.id.cliente_referencia);
                cliente_ref.setText(c_ref);

                // Corrida finalizada
                Button bt_finalizar_corrida = (Button) findViewById(R.id.bt_finalizar_corridas);
                // Posts the finish request for this ride. Its success listener opens the client
                // evaluation screen.
                bt_finalizar_corrida.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Button bt_cancelar = (Button) findViewById(R.id.bt_cancelar_corrida);
                        Button bt_finalizar = (Button) view;

                        // Both buttons are disabled while a request is in flight, so finish and
                        // cancel are not sent together. The error listener, or a request that
                        // can't be made, re-enables them.
                        inativeButtons(bt_cancelar, bt_finalizar, Boolean.FALSE);

                        HashMap<String, String> params = new HashMap<>();
                        // -1 is treated as having no logged-in user, and no request is sent.
                        long id_user = UserProfileManager.getUserID(CorridaEmAndamentoActivity.this);
                        if (id_user == -1) {
                            showErrorSnackbar("ERRO: usuário inexistente. Você está logado?");
                            inativeButtons(bt_cancelar, bt_finalizar, Boolean.TRUE);
                        } else {
                            params.put("piloto_id", "" + id_user);
                            params.put("corrida_id", corrida_id);
                            params.put("id_task", id_task);
                            // The finish success listener is paired with the shared error
                            // listener, which re-enables both buttons.
                            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(CorridaEmAndamentoActivity.this,
                                    "https://app.example/api/v1/corrida/mtfinalizarcorrida/", params,
                                    createFinalizarCorridaSuccessListener(),
                                    createMyReqErrorListener());
                            // A null request could not be built, so the buttons are re-enabled and
                            // the user can try again.
                            if (myReq == null) {
                                showErrorSnackbar(getString(R.string.request_error_null));
                                inativeButtons(bt_cancelar, bt_finalizar, Boolean.TRUE);
                            } else {
                                MyApplication.addToRequestQueue(myReq);
                            }
                        }
                    }
                });

                Button bt_cancelar_corrida = (Button) findViewById(R.id.bt_cancelar_corrida);
                // Posts the cancel request. Its success listener clears the stored ride and
                // returns to the list whatever the server answers.
                bt_cancelar_corrida.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Button bt_finalizar = (Button) findViewById(R.id.bt_finalizar_corridas);
                        Button bt_cancelar = (Button) view;

                        // The variable names are swapped relative to the parameters, but
                        // inativeButtons gives both buttons the same value, so the order has no
                        // effect.
                        inativeButtons(bt_finalizar, bt_cancelar,Boolean.FALSE);

                        HashMap<String, String> params = new HashMap<>();
                        long id_user = UserProfileManager.getUserID(CorridaEmAndamentoActivity.this);
                        if (id_user == -1) {
                            showErrorSnackbar("ERRO: usuário inexistente. Você está logado?");
                            inativeButtons(bt_finalizar, bt_cancelar, Boolean.TRUE);
                        } else {
                            params.put("piloto_id", "" + id_user);
                            params.put("corrida_id", corrida_id);
                            params.put("id_task", id_task);
                            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(CorridaEmAndamentoActivity.this,
                                    "https://app.example/api/v1/corrida/mtcancelarcorrida/", params,
                                    createCancelarCorridaSuccessListener(),
                                    createMyReqErrorListener());
                            if (myReq == null) {
                                showErrorSnackbar(getString(R.string.request_error_null));
                                inativeButtons(bt_finalizar, bt_cancelar, Boolean.TRUE);
                            } else {
                                MyApplication.addToRequestQueue(myReq);
                            }
                        }
                    }
                    });

            }

        }
    }

    /**
     * Both buttons always get the same state: FALSE disables them, TRUE enables them.
     */
    private void inativeButtons(Button cancelar, Button finalizar, Boolean isEnabled) {
        cancelar.setEnabled(isEnabled);
        finalizar.setEnabled(isEnabled);
    }

    /** Requisicao api Finalizar Corrida
     */
    private Response.Listener<JSONObject> createFinalizarCorridaSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE OK >>> ", response.toString());

                try {
                    // success is read as a string and Boolean.parseBoolean returns true only for
                    // "true" in any letter case. Any other value counts as a refusal, and a
                    // missing key throws into the catch.
                    String sucesso = response.getString("success");
                    boolean success_bool = Boolean.parseBoolean(sucesso);

                    if (success_bool == false) {
                        // On a refusal the server's reason is shown and the screen returns to the
                        // list. A missing "motivo" throws into the catch, which also returns.
                        String motivo = response.getString("motivo");
                        showErrorSnackbar(motivo);
                        prepareBackToApp();
                    } else {
                        // Carrega a corrida salva em sharedpreferences para a tela de avaliacao do cliente
                        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CORRIDA_EM_ANDAMENTO, Context.MODE_PRIVATE);
                        // The ride is read back from preferences instead of the fields. This has
                        // to happen before clearCorridaEmAndamento runs at the end of this method.
                        String json_corrida = sharedPreferences.getString(PREFS_FIELD_CORRIDA_JSON, "");

                        Corrida corrida = Corrida.parse(json_corrida);

                        Intent in = new Intent(CorridaEmAndamentoActivity.this, AvaliarClienteActivity.class);
                        long id_user = UserProfileManager.getUserID(CorridaEmAndamentoActivity.this);

                        // If the stored JSON is missing or does not parse, the evaluation screen
                        // still starts, only without ride extras.
                        if (corrida != null) {

                            Conta c_conta = corrida.getConta();

                            in.putExtra("idCorrida", corrida.getId());
                            in.putExtra("idTaxista", id_user);
                            in.putExtra("idCliente", c_conta.getUsuario().getId());
                            // Keeps the text before the first dot, e.g. "14:03:22.517" becomes
                            // "14:03:22"; an empty start time stays "".
                            in.putExtra("timeCorrida", horario_de_inicio_da_notificacao.split("\\.")[0]);
                            in.putExtra("nomeCliente", c_conta.getUsuario().getFirstName() + " " + c_conta.getUsuario().getLastname());
                            in.putExtra("clienteFoto", corrida.getConta().getThumbnail());
                        }


                        startActivity(in);

                        // Finish current activity
                        CorridaEmAndamentoActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // the stored ride goes below, so the screen goes back as on a refusal
                    prepareBackToApp();
                }

                // Runs on every path, including after finish() on success, so the stored ride is
                // always removed once a finish response arrives.
                clearCorridaEmAndamento();

            }

        };
    }

    /** Requisicao api Cancelar Corrida
     */
    private Response.Listener<JSONObject> createCancelarCorridaSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE OK >>> ", response.toString());

                try {
                    String sucesso = response.getString("success");
                    boolean success_bool = Boolean.parseBoolean(sucesso);

                    if (success_bool == false) {
                        String motivo = response.getString("motivo");
                        showErrorSnackbar(motivo);
                    } else {
                        showInfoSnackbar(getString(R.string.corrida_cancelada));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Cancelling clears the stored ride and returns to the list whether the server
                // agreed, refused or sent an unreadable response.
                clearCorridaEmAndamento();
                prepareBackToApp();
            }

        };
    }

    /**
     * Listens for errors that might occur on the request, and processes accordingly.
     *
     */
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The buttons are looked up by ID because this listener is shared by both requests
                // and holds no reference to them.
                Button bt_finalizar_corrida = (Button) findViewById(R.id.bt_finalizar_corridas);
                Button bt_cancelar_corrida = (Button) findViewById(R.id.bt_cancelar_corrida);
                inativeButtons(bt_finalizar_corrida, bt_cancelar_corrida, Boolean.TRUE);

                // The error is logged only when it carries a message; the connection-failure
                // snackbar is shown either way.
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                }

                showErrorSnackbar(getString(R.string.error_falha_de_conexao));
            }
        };
    }

    /**
     * Helper functions Map
     */
    private void setUpMapIfNeeded() {

        // If the fragment gives no map, mMap stays null and setUpMarkersIfNeeded never draws a
        // route.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();

        }
    }

    /**
     * Setup my map marker
     */
    private void setUpMarkersIfNeeded(Location location) {
        // myMarker doubles as the flag that the route was drawn. It is set by the runnable that
        // setUpMap posts, so mSettingUpMap keeps later fixes from starting another route meanwhile.
        // Without a valid ride there is no client position to route to.
        if (myMarker == null && mMap != null && geolocation_cliente != null && !mSettingUpMap) {
            // The flag is set before the thread starts, so fixes that arrive while the route is
            // loading do not start a second thread.
            mSettingUpMap = true;
            setUpMap(location);
        }
    }

    private void setUpMap(final Location location) {

        // Loading map
        new Thread(new Runnable() {
            // The route is fetched on a worker thread; every GoogleMap call is posted back to the
            // main looper, because the Maps API must be used on the main thread.
            @Override public void run() throws SecurityException {
                GMapV2Direction md = new GMapV2Direction();

                // With no location given, the passive provider's last fix is used. If it is
                // disabled or has no fix, the previous fields remain, which are 0,0 before any
                // fix.
                if (location == null) {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        Location locationPassive = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (locationPassive != null) { //Checking For Null
                            longitude = locationPassive.getLongitude();
                            latitude = locationPassive.getLatitude();

                        }
                    }

                } else {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                }

                Log.d(">>>> Latitude", "" + latitude);
                Log.d(">>>> Longitude", "" + longitude);

                // A limit of 2 splits at the first comma only, e.g. "-3.10,-60.02" gives "-3.10"
                // and "-60.02". A value without a comma has no second element.
                String[] geo = geolocation_cliente.split(",",2);

                Document doc = md.getDocument(new LatLng(latitude, longitude),
                        new LatLng(Double.valueOf(geo[0]), Double.valueOf(geo[1])));
                ArrayList<LatLng> directionPoint = md.getDirection(doc);
                rectLine = new PolylineOptions().width(5).color(
                        Color.BLUE);
                // Every direction point is appended in order, so the polyline follows the route
                // from the pilot to the client.
                for (int i = 0; i < directionPoint.size(); i++) {
                    rectLine.add(directionPoint.get(i));
                }
                // Bound to the main looper, so the runnable below runs on the UI thread even
                // though it is posted from this worker.
                Handler mainHandler = new Handler(getApplicationContext()
                        .getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String[] geo = geolocation_cliente.split(",",2);

                        mMap.addPolyline(rectLine);

                        LatLng client_position = new LatLng(Double.valueOf(geo[0]), Double.valueOf(geo[1]));

                        LatLng my_position = new LatLng(latitude, longitude);

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(Double.valueOf(geo[0]), Double.valueOf(geo[1])))
                                .zoom(10) // Sets the zoom
                                .build();

                        mMap.addMarker(new MarkerOptions()
                                .position(client_position)
                                .title(usuario_nome)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_user))
                                );

                        // My Marker User
                        myMarker = mMap.addMarker(new MarkerOptions()
                                .position(my_position)
                                .title("Você")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_employee)));

                        // The bounds cover both markers, and the 140-pixel padding keeps them off
                        // the map edges when the camera animates to fit.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(client_position);
                        builder.include(my_position);

                        LatLngBounds bounds = builder.build();

                        int padding = 140; // offset from edges of the map in pixels
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        mMap.animateCamera(cu);

                    }
                };
                mainHandler.post(myRunnable);

            }
        }).start();



    }




    /***********************
     * Menu de opcoes: infla o menu de emergencia.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates only the emergency menu; returning true makes the menu show.
        getMenuInflater().inflate(R.menu.menu_emergency, menu);
        return true;
    }

    /***********************
     * Trata de eventos associados a menu load
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean action_handled = false;


        // The emergency item opens EmergencyActivity without finishing this screen; any other item
        // goes to the superclass.
        if (item.getItemId() == R.id.action_emergency)
        {
            Intent in = new Intent(CorridaEmAndamentoActivity.this, EmergencyActivity.class);
            startActivity(in);

            action_handled = true;
        }
        else
        {
            action_handled = super.onOptionsItemSelected(item);
        }

        return action_handled;
    }
}
