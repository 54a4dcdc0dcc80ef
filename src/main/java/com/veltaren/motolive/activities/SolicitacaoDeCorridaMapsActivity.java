/*
 * Displays one Corrida delivered through a notification Intent, lets the user accept or reject it,
 * and draws the route from the device's position to the client's origin on a Google map. onCreate
 * parses the Intent in solicitacaoDeMoto_card, which fills geolocation_cliente and usuario_nome
 * and may start a countdown, and then obtains the map. Location fixes delivered to
 * handleNewLocation move the own marker and, through setUpMarkersIfNeeded, start setUpMap.
 * setUpMap fetches directions on a worker thread and posts all drawing back to the main looper, so
 * latitude, longitude and rectLine are shared between the two threads. The caller gets the outcome
 * through setResult: one of two boolean extras, or "finish" when a cancellation notification
 * arrives.
 */
package com.veltaren.motolive.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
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
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyLocationBaseActivity;
import com.veltaren.motolive.domain.rh.listeners.FuncionarioSendLocationListener;
import com.veltaren.motolive.domain.rh.models.Funcionario;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.motolive.utils.GMapV2Direction;
import com.veltaren.notificacao.gcm.models.Notificacao;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

public class SolicitacaoDeCorridaMapsActivity extends MyLocationBaseActivity {

    /**
     * Both keys are set as boolean extras with value true in the RESULT_OK Intent. Each button
     * puts in exactly one of them, so the caller can tell accept from reject by which extra is
     * present.
     */
    public static final String RESULT_ACTION_REJEITAR_CORRIDA = "rejeitar_corrida";
    public static final String RESULT_ACTION_ACEITAR_CORRIDA = "aceitar_corrida";

    private CardView solicitacao_de_moto_card;

    private TextView mCountdownTextView;
    /**
     * Created and started only when the Intent carries remaining_secs. onDestroy cancels it so
     * that ticks no longer update the view after the activity is gone.
     */
    private CountDownTimer mCountdownTimer;

    private String usuario_nome;
    /**
     * Holds the Corrida id as a decimal string (an id of 42 becomes "42"). id_task and
     * horario_de_inicio_da_notificacao hold "" when the extras lack those keys.
     */
    private String notificacao_id;
    private String corrida_id;
    private String id_task;
    private String horario_de_inicio_da_notificacao;

    // Corrida aceita bundle
    private Bundle mCorridaAceitaBundle;
    /**
     * An origin in "lat,lng" form taken from the parsed Corrida. It stays null when parsing fails,
     * and then setUpMarkersIfNeeded never starts a route.
     */
    private String geolocation_cliente;
    private String piloto_id;

    //Maps
    private GoogleMap mMap;
    /**
     * The own-position marker, created on the main thread at the end of setUpMap. While it is
     * null, each new fix may start a route setup, and later fixes only move it.
     */
    Marker myMarker = null;
    /**
     * Set before the worker thread starts and cleared on the main thread after the markers are
     * added. It keeps a fix that arrives during a directions lookup from starting a second lookup.
     */
    private boolean mSettingUpMap = false;
    /**
     * latitude and longitude are written both by handleNewLocation and by the worker in setUpMap.
     * A latitude of 0 is read as no known position, so the route and own marker are skipped.
     */
    double longitude = 0;
    double latitude = 0;

    /**
     * Built on the worker thread and added to the map on the main thread, only in the same run
     * where latitude was non-zero.
     */
    PolylineOptions rectLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fresco.initialize(this);
        setContentView(R.layout.activity_solicitacao_de_corrida_maps);

        mCountdownTextView = (TextView) findViewById(R.id.toolbar_countdown);

        // Runs before the map is obtained. When the Intent is invalid, only an error snackbar is
        // shown, the buttons get no listeners and no route is ever drawn.
        solicitacaoDeMoto_card(getIntent());
        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tries again on every resume, because the map may not yet be available in onCreate and
        // mMap stays null until it is.
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops pending ticks and keeps onFinish from showing its snackbar after destruction.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    @Override
    protected void onReceiveNotification(Intent intent) {
        // A cancellation notification is consumed here and triggers a delayed finish. Every other
        // notification is passed to NotificationReceiver.notifyUser.
        if (!checkCorridaCanceladaNotification(intent)) {
            // by default, simple grant message
            NotificationReceiver.notifyUser(this, intent);
        }
    }

    @Override
    protected void handleNewLocation(Location location) {

        // Sent to the server in "lat,lng" form, for example "-23.5,-46.6".
        String userGeolocation = location.getLatitude() + "," + location.getLongitude();

        Log.d(">> handleNewLocation", "ENTROU geol= " + userGeolocation);

        // Called before latitude and longitude are updated. setUpMap reads its position from the
        // passed location, so the order makes no difference to the route. On the first fix
        // myMarker is still null and setPosition below is skipped.
        setUpMarkersIfNeeded(location);

        latitude = location.getLatitude();

        longitude = location.getLongitude();
        if (myMarker != null) {
            myMarker.setPosition(new LatLng(latitude, longitude));
        }

        //Envia location ao servidor apenas para registro
        Funcionario.sendLocationToServer(this, userGeolocation, new FuncionarioSendLocationListener() {
            @Override
            public void callbackUpdateLocation(boolean success, String msg) {
                // A failed upload is only logged, and the next fix tries again with its own
                // position.
                if (!success) {
                    Log.e("callbackUpdateLocation", "nao foi possivel enviar posicao ao servidor: " + msg);
                }
            }
        });
    }

    /**
     * Returns true only when the extra notificacao_tipo equals "corrida_uscancelada". In that case
     * it shows the error and schedules the return to the caller, and onReceiveNotification then
     * skips the normal user notification.
     */
    protected boolean checkCorridaCanceladaNotification(Intent intent) {
        boolean isCorridaCanceladaNotification = false;

        if (intent.hasExtra("notificacao_tipo") && intent.getStringExtra("notificacao_tipo")
                .equals("corrida_uscancelada")) {
            isCorridaCanceladaNotification = true;
            // user not display notification, corrida was canceled, show error and inform
            showErrorSnackbar(getString(R.string.corrida_cancelada));
            prepareBackToApp();
        }

        return isCorridaCanceladaNotification;
    }

    private void prepareBackToApp() {
        // waiting error snackbar close before finish activity
        final Handler handler = new Handler();
        // The Handler binds to the looper of the thread that creates it. After 2000 ms it returns
        // RESULT_OK with "finish"=true, an extra distinct from the accept and reject keys.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.putExtra("finish", true);
                setResult(Activity.RESULT_OK, it);
                finish();

            }
        }, 2000); // 2 secs
    }

    private void inativeButtons(Button btnRejeitar, Button btnAceitar, Boolean isEnabled) {
        btnRejeitar.setEnabled(isEnabled);
        btnAceitar.setEnabled(isEnabled);
        Button btnVerMapa = (Button) findViewById(R.id.btn_verMapa);
    }

    /**
     * Reads the JSON in notificacao_obj and the optional notificacao_extras. If the JSON is
     * absent, empty or fails to parse, it shows "Solicitação inválida" and leaves every request
     * field null.
     */
    private void solicitacaoDeMoto_card(Intent callingIntent) {

        // Get data passed through Intent (may be from notification tray or in-app notification)
        // Notification data corrida
        String corrida_json = "";
        if (callingIntent.hasExtra("notificacao_obj")) {
            corrida_json = callingIntent.getStringExtra("notificacao_obj");
        }
        Log.d(">>> CORRIDA JSON", corrida_json);

        // Notification extras params
        if (!corrida_json.isEmpty()) {

            // Corrida notification extras params
            String notif_extras = "";
            if (callingIntent.hasExtra("notificacao_extras")) {
                notif_extras = callingIntent.getStringExtra("notificacao_extras");
            }

            JsonObject extras = Notificacao.parseExtras(notif_extras);

            Corrida corrida = null;

            corrida = Corrida.parse(corrida_json);

            if (corrida != null) {

                notificacao_id = Long.toString(corrida.getId());

                // Optional extras fall back to "" instead of failing when missing.
                id_task = extras.has("id_task") ? extras.get("id_task").getAsString() : "";
                horario_de_inicio_da_notificacao = extras.has("horario_de_inicio_da_notificacao") ? extras.get("horario_de_inicio_da_notificacao").getAsString() : "";

                // Used later as the title of the client marker on the map.
                usuario_nome = corrida.getConta().getUsuario().getFirstName();

                // console inputs para aceitar corrida
                geolocation_cliente = corrida.getOrigem_geolocation();


                String origem_address = corrida.getOrigem_address();
                String origem_cidade = corrida.getOrigem_cidade();
                String telefone = corrida.getConta().getmTelefone();
                String detalhes = corrida.getDescricao();
                String distancia = "";
                if (extras.has("distancia_inicial")) {
                    distancia = extras.get("distancia_inicial").getAsString();
                }


                String countdownSecs = "";
                if (callingIntent.hasExtra("remaining_secs")) {
                    countdownSecs = callingIntent.getStringExtra("remaining_secs");
                } else {
                    countdownSecs = getString(R.string.corrida_countdown_placeholder);
                }

                mCountdownTextView.setText(countdownSecs);

                // The timer starts only when a real value replaced the placeholder text. Without
                // remaining_secs the placeholder stays shown and never counts down.
                if (!countdownSecs.equals(getString(R.string.corrida_countdown_placeholder))) {
                    // For "30" the timer runs 30000 ms and ticks every 1000 ms. Long.decode also
                    // reads "0x1E" as 30 and a leading 0 as octal, and it throws
                    // NumberFormatException on non-numeric text.
                    mCountdownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(Long.decode(countdownSecs)), 1000) {
                        public void onTick(long millisUntilFinished) {

                            // toSeconds truncates, so 29999 ms remaining shows 29.
                            long secsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                            mCountdownTextView.setText(String.valueOf(secsLeft));
                        }

                        public void onFinish() {
                            Log.d(">> SOLICIT_CORRIDA_MAPS", "FINISH COUNTDOWN!!");

                            // Forces "0" in red on expiry, whatever the last tick displayed.
                            // Expiry changes only the display, and both buttons stay active.
                            mCountdownTextView.setText("0");
                            mCountdownTextView.setTextColor(Color.RED);

                            // Skips the snackbar when the activity is already closing, for example
                            // right after the user accepted or rejected.
                            if (!isFinishing()) {
                                showInfoSnackbar(getString(R.string.corrida_expirada));
                            }

                        }
                    };
                    mCountdownTimer.start();
                }


                DateFormat df = DateFormat.getTimeInstance();
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String utcTime = df.format(new Date());


                //Toolbar
                Button bt_aceitar_corrida = (Button) findViewById(R.id.bt_aceitar_corrida);
                // The listeners are attached only on the successful parse path, so an invalid
                // request leaves both buttons inert.
                bt_aceitar_corrida.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        actionButtonAceitarCorrida();
                    }
                });

                Button bt_rejeitar_corrida = (Button) findViewById(R.id.bt_rejeitar_corrida);
                bt_rejeitar_corrida.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        actionButtonRejeitarCorrida();
                    }
                });
            } else {
                showErrorSnackbar("Solicitação inválida");
            }
        } else {
            showErrorSnackbar("Solicitação inválida");
        }
    }

    /**
     * Returns RESULT_OK with the accept extra set to true and closes the screen. The caller
     * decides what accepting means.
     */
    private void actionButtonAceitarCorrida() {
        Intent it = new Intent();
        it.putExtra(RESULT_ACTION_ACEITAR_CORRIDA, true);
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    /**
     * Mirrors the accept action with the reject key.
     */
    private void actionButtonRejeitarCorrida() {
        Intent it = new Intent();
        it.putExtra(RESULT_ACTION_REJEITAR_CORRIDA, true);
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    //Maps
    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        }
    }

    /**
     * Builds route and markers only once the map exists, the request gave the client's position
     * and no own marker was added or is being set up yet.
     */
    private void setUpMarkersIfNeeded(Location location) {
        if (myMarker == null && mMap != null && geolocation_cliente != null && !mSettingUpMap) {
            // The flag is raised before the thread is created, so setUpMarkersIfNeeded refuses new
            // runs until the posted runnable clears it.
            mSettingUpMap = true;
            setUpMap(location);
        }
    }

    private void setUpMap(final Location location) {

        // The directions lookup runs off the main thread. Every GoogleMap call is posted back to
        // the main looper, because the Maps API must be used on the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() throws SecurityException {


                GMapV2Direction md = new GMapV2Direction();

                // With no fix passed in, the GPS last-known location is used. If GPS is enabled
                // but has none, the network last-known location is tried. If GPS is disabled, the
                // network one is used only when that provider is enabled. Failing all of these,
                // latitude and longitude keep their earlier values.
                if (location == null) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (loc != null) {
                            longitude = loc.getLongitude();
                            latitude = loc.getLatitude();
                        } else {
                            Location loc2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (loc2 != null) {
                                longitude = loc2.getLongitude();
                                latitude = loc2.getLatitude();
                            }
                        }
                    } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (loc != null) {
                            longitude = loc.getLongitude();
                            latitude = loc.getLatitude();
                        }
                    }
                } else {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();

                }

                Log.d(">>>> Latitude", latitude + "");
                Log.d(">>>> Longitude", longitude + "");

                // The origin "-23.55,-46.63" yields ["-23.55", "-46.63"]. With limit 2, any
                // further comma stays in the second piece, and Double.valueOf then throws
                // NumberFormatException. Input without a comma throws
                // ArrayIndexOutOfBoundsException.
                String[] client_geolocation_pieces = geolocation_cliente.split(",", 2);

                if (latitude != 0) {
                    Document doc = md.getDocument(new LatLng(latitude, longitude), new LatLng(Double.valueOf(client_geolocation_pieces[0]), Double.valueOf(client_geolocation_pieces[1])));


                    // The points are added in the order returned, forming a 5 px blue line from
                    // the own position to the client.
                    ArrayList<LatLng> directionPoint = md.getDirection(doc);
                    rectLine = new PolylineOptions().width(5).color(Color.BLUE);

                    for (int i = 0; i < directionPoint.size(); i++) {
                        rectLine.add(directionPoint.get(i));
                    }

                }

                Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // The origin is split again on the main thread to place the client marker
                        // and frame the camera.
                        String[] client_geolocation_pieces = geolocation_cliente.split(",", 2);
                        if (latitude != 0) {
                            mMap.addPolyline(rectLine);
                        }

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(Double.valueOf(client_geolocation_pieces[0]), Double.valueOf(client_geolocation_pieces[1]))).zoom(11).build();

                        LatLng client_position = new LatLng(Double.valueOf(client_geolocation_pieces[0]), Double.valueOf(client_geolocation_pieces[1]));
                        LatLng my_position = new LatLng(latitude, longitude);

                        mMap.addMarker(new MarkerOptions().position(client_position).title(usuario_nome).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_user)));

                        Log.d(">>>> Latitude", latitude + "");
                        Log.d(">>>> Longitude", longitude + "");
                        // Once myMarker is set, setUpMarkersIfNeeded stops starting new setUpMap
                        // runs; until then, the next fix may start one again.
                        if (latitude != 0) {
                            // The own marker is created only when a position is known. Once it
                            // exists, no further setUpMap runs are started.
                            myMarker = mMap.addMarker(new MarkerOptions().position(my_position).title("Você").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_employee)));
                        }
                        mSettingUpMap = false;

                        // Pan to see all markers in view.
                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        // The bounds cover both points, and a 140 px padding keeps the markers off
                        // the map edges. newLatLngBounds with only a padding needs the map view to
                        // have been laid out already.
                        builder.include(client_position);
                        builder.include(my_position);


                        LatLngBounds bounds = builder.build();

                        final int padding = 140; // offset from edges of the map in pixels
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                        mMap.animateCamera(cu);

                    }
                };
                mainHandler.post(myRunnable);

            }
        });

        t.start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The emergency menu is added to every instance of this screen.
        getMenuInflater().inflate(R.menu.menu_emergency, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_emergency) {
            // Opens EmergencyActivity on top of this screen without finishing it, so the countdown
            // and location updates continue underneath.
            Intent in = new Intent(SolicitacaoDeCorridaMapsActivity.this, EmergencyActivity.class);
            startActivity(in);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
