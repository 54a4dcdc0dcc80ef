/*
 * Shows an incoming ride request to a pilot as a card and lets the pilot accept or reject it
 * before a deadline. onCreate plays an alert sound and vibration, then solicitacaoDeMoto_card
 * parses the notification extras, fills the card, starts a countdown to the expiry time and wires
 * the accept and reject buttons. Accept and reject send signed POSTs through the app request
 * queue; accept waits for the server before moving on to the ride-in-progress screen, while reject
 * leaves at once. The countdown, the response listeners and the error listener share
 * mWaitingActionResponse and mCountdownFinished to decide whether the screen closes on expiry, and
 * prepareBackToApp returns to the ride list after a short delay. A cancellation notification or a
 * result from the map screen can end or drive the flow from outside.
 */
package com.veltaren.motolive.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.base.MyBaseActivity;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.notificacao.gcm.models.Notificacao;
import com.veltaren.utils.sntp.SntpService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CorridaActivity
        extends MyBaseActivity
        implements TextToSpeech.OnInitListener{

    /**
     * Request code for the map screen; onActivityResult only acts on results carrying this code.
     */
    private static final int RESULT_SOLICITACAO_CORRIDA_MAPS = 0;

    public SimpleDraweeView mImage;

    private Toolbar cToolbar;

    private CardView solicitacao_de_moto_card;
    private TextView mCountdownTextView;
    private CountDownTimer mCountdownTimer;
    private Button mRejeitarCorridaButton;
    private Button mAceitarCorridaButton;
    private Button mVerMapaButton;
    /**
     * True only between queuing an accept request and its response or error; while true, the
     * countdown reaching zero does not close the screen, so the server answer decides.
     */
    private boolean mWaitingActionResponse = false;
    /**
     * Extras of the request intent, kept when accept is queued so the success listener can hand
     * them to the ride-in-progress screen.
     */
    private Bundle mCorridaAceitaBundle;
    /**
     * Alert sound player; stopped in onPause and released in onDestroy.
     */
    private MediaPlayer player = null;
    /**
     * Set by the timer's onFinish; the error listener reads it to choose between allowing a retry
     * and going back as expired.
     */
    private boolean mCountdownFinished = false;
    /**
     * Set to null in onInit when the engine fails, so onDestroy skips stopping it.
     */
    private TextToSpeech tts;

    /**
     * Ride id as a decimal string, sent as corrida_id by both accept and reject.
     */
    private String notificacao_id;
    private String id_task;
    private String horario_de_inicio_da_notificacao;
    private String horario_de_expiracao_da_notificacao;
    private String piloto_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is set up before setContentView because the layout holds a SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_corrida);

        /* **** *
         * Text-to-speech
         */
        tts = new TextToSpeech(this, this);
        /* **** */

        mCountdownTextView = (TextView) findViewById(R.id.toolbar_countdown);
        mRejeitarCorridaButton = (Button) findViewById(R.id.bt_rejeitar_corrida);
        mAceitarCorridaButton = (Button) findViewById(R.id.bt_aceitar_corrida);


        // Runs before mVerMapaButton is looked up below; that field is only used by
        // setEnabledAllButtons, which runs from timer, click and response callbacks, all after
        // onCreate returns.
        solicitacaoDeMoto_card(getIntent());



        mVerMapaButton = (Button) findViewById(R.id.btn_verMapa);
        mVerMapaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent solicitacao_corrida_maps =
                        new Intent(CorridaActivity.this, SolicitacaoDeCorridaMapsActivity.class);
                solicitacao_corrida_maps.putExtras(getIntent());
                // Hands over the seconds left as the currently displayed text, not as a number.
                solicitacao_corrida_maps.putExtra("remaining_secs", mCountdownTextView.getText());
                // The map screen's answer comes back through onActivityResult with this request
                // code.
                startActivityForResult(solicitacao_corrida_maps, RESULT_SOLICITACAO_CORRIDA_MAPS);
            }
        });
    }


    @Override
    protected void onPause(){
        super.onPause();
        // Stops the alert sound when the screen leaves the foreground; the player object itself is
        // kept until onDestroy.
        if (player != null)
            player.stop();
    }


    /**
     * A cancellation is handled here by closing the card; every other notification is passed to
     * NotificationReceiver.
     */
    @Override
    protected void onReceiveNotification(Intent intent){
        /*
            the cancelation flow
         */
        if(!checkCorridaCanceladaNotification(intent)){
            NotificationReceiver.notifyUser(this, intent);
        }
    }

    /**
     * Returns true only when notificacao_tipo equals "corrida_uscancelada"; then it shows the
     * cancelled message, stops the countdown so its onFinish cannot also schedule a return, and
     * goes back to the list after the delay.
     */
    protected boolean checkCorridaCanceladaNotification(Intent intent){
        boolean notification_was_corridacancelada = false;
        if(intent.hasExtra("notificacao_tipo")){
            if (intent.getStringExtra("notificacao_tipo").equals("corrida_uscancelada")) {
                notification_was_corridacancelada = true;
                showErrorSnackbar(getString(R.string.corrida_cancelada));
                if (mCountdownTimer != null){
                    mCountdownTimer.cancel();
                }
                prepareBackToApp();
            }
        }
        return notification_was_corridacancelada;
    }



    /**
        BOTÃO BACK E COUNTDOWN
     */
    @Override
    public void onBackPressed() {
        // After the default back handling, backAction opens the ride list and finishes, so back
        // lands on the list.
        super.onBackPressed();

        backAction();
    }

    /**
     * Opens CorridaListActivity and finishes this screen; used by back, by the delayed return and
     * right after a reject is queued.
     */
    private void backAction(){
        Intent intent = new Intent(this, CorridaListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Every caller shows a snackbar just before, and the 2000 ms delay leaves it on screen that
     * long before the list opens.
     */
    private void prepareBackToApp(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back may have closed the screen in the meantime
                if (!isFinishing()) {
                    backAction();
                }
            }
        }, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on; cancelling the map screen leaves this card as it was.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case RESULT_SOLICITACAO_CORRIDA_MAPS:
                    // The map screen's accept or reject is replayed as a click, so it takes
                    // exactly the same request path as a tap on the card.
                    if (data.hasExtra("finish")) {
                        finish();
                    } else if( data.hasExtra("aceitar_corrida")){
                        mAceitarCorridaButton.callOnClick();
                    } else if( data.hasExtra("rejeitar_corrida")){
                        mRejeitarCorridaButton.callOnClick();
                    }
                    break;
            }
        }
    }

    /**
     * FIM BOTAO BACK E COUNTDOWN
     */


    private void solicitacaoDeMoto_card(final Intent intent){

        // Vibrates for 1500 ms and then plays the bundled alert sound; any failure loading the
        // sound is caught so the card still builds.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1500); // vibrar por X milisegundos

        try
        {
            AssetFileDescriptor afd = getAssets().openFd("notificationassetsound.mp3");
            player = new MediaPlayer();
            // An asset is read through its descriptor with start offset and length, because it
            // sits inside the packaged file rather than as a file of its own.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.start();
        }
        catch (Exception e) {}

        // A missing notificacao_obj leaves the string empty, which is treated the same as a ride
        // that fails to parse.
        String corrida_json = "";
        if( intent.hasExtra("notificacao_obj") ){
            corrida_json = intent.getStringExtra("notificacao_obj");
        }

        Log.d(">>> CORRIDA JSON", corrida_json);

        if (corrida_json.isEmpty()) {
            showErrorSnackbar("Solicitação inválida");
        } else {

            String notif_extras = "";
            if( intent.hasExtra("notificacao_extras") ){
                notif_extras = intent.getStringExtra("notificacao_extras");
            }

            // Each optional key below is read only when present and otherwise stays an empty
            // string.
            JsonObject extras = Notificacao.parseExtras(notif_extras);
            Corrida corrida = Corrida.parse(corrida_json);
            if (corrida == null){
                showErrorSnackbar("Solicitação inválida");
            } else {

                notificacao_id = Long.toString(corrida.getId());
                id_task = "";
                if (extras.has("id_task")){
                    id_task = extras.get("id_task").getAsString();
                }

                Log.d(">>> ID TASK", id_task);

                horario_de_inicio_da_notificacao = "";
                if (extras.has("horario_de_inicio_da_notificacao")){
                    horario_de_inicio_da_notificacao = extras.get("horario_de_inicio_da_notificacao").getAsString();
                }

                Log.d(">> CORRIDA SOLICITADA", "horario_de_inicio: " + horario_de_inicio_da_notificacao);

                horario_de_expiracao_da_notificacao = "";
                if (extras.has("horario_de_expiracao_da_notificacao")){
                    horario_de_expiracao_da_notificacao = extras.get("horario_de_expiracao_da_notificacao").getAsString();
                }

                Log.d(">> CORRIDA SOLICITADA", "horario_de_expiracao_da_notificacao: " + horario_de_expiracao_da_notificacao);


                // Reference time for the deadline; it and the parsed expiry are compared as epoch
                // milliseconds.
                Date utc_now = SntpService.getUTCTime(getApplicationContext());

                String data_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(utc_now);
                Log.d(">> CORRIDA SOLICITADA", "horario UTC!! : " + data_UTC);
                Log.d(">> CORRIDA SOLICITADA", "horario UTC!! : "+utc_now);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                try {
                    Date date_limit = format.parse(horario_de_expiracao_da_notificacao );
                    Log.d(">> CORRIDA SOLICITADA", "Date limit!! : "+date_limit);
                    // Example: an expiry 45,800 ms ahead gives diffInSec 45, since toSeconds
                    // truncates; one only 700 ms ahead gives 0 and is handled as already expired.
                    long diffInMs = date_limit.getTime() - utc_now.getTime();
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

                    if (diffInSec <= 0){
                        Log.d(">> CORRIDA EXPIRADA", "ja era, man... : "+diffInSec);
                        showInfoSnackbar(getString(R.string.corrida_expirada));
                        prepareBackToApp();
                    } else {
                        Log.d(">> CORRIDA SOLICITADA", "faltam (em segundos) : "+diffInSec);
                        mCountdownTextView.setText(String.valueOf(diffInSec));

                        // The timer runs for the exact remaining milliseconds with one-second
                        // ticks; onTick truncates the same way, so 44,800 ms left shows 44.
                        mCountdownTimer = new CountDownTimer(diffInMs, 1000) {
                            public void onTick(long millisUntilFinished) {
                                long secsUntilFinished = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                                mCountdownTextView.setText(String.valueOf(secsUntilFinished));
                            }

                            public void onFinish() {

                                Log.d(">> CORRIDA SOLICITADA", "FINISH COUNTDOWN!!");
                                // Recorded first so that a later error response still knows the
                                // request expired.
                                mCountdownFinished = true;
                                mCountdownTextView.setText("0");
                                mCountdownTextView.setTextColor(Color.RED);
                                // With an accept in flight, closing is left to that request's
                                // success or error listener.
                                if (!mWaitingActionResponse) {
                                    Log.d(">> CORRIDA SOLICITADA", "FINISH COUNTDOWN!! preparando para fechar Activity");
                                    setEnabledAllButtons(false);
                                    showInfoSnackbar(getString(R.string.corrida_expirada));
                                    prepareBackToApp();
                                }
                            }
                        };

                        mCountdownTimer.start();

                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }



                String usuario_nome = corrida.getConta().getUsuario().getFirstName();
                corrida.getOrigem_geolocation();
                String c_adress = corrida.getOrigem_address();
                String c_cidade = corrida.getOrigem_cidade();
                String c_telefone = corrida.getConta().getmTelefone();
                String c_ref = corrida.getDescricao();
                String c_destino = corrida.getDescricaoDestino();

                String c_distancia = "";
                if( extras.has("distancia_inicial")){
                    c_distancia = extras.get("distancia_inicial").getAsString();
                }


                // The thumbnail is preferred over the full image; both are paths appended to the
                // server base address, and with neither the photo view keeps its layout default.
                Uri imageUri = null;
                if(corrida.getConta().getThumbnail()!=null &&
                        !corrida.getConta().getThumbnail().isEmpty()) {
                    imageUri = Uri.parse("https://app.example"+corrida.getConta().getThumbnail());
                } else if(corrida.getConta().getImagem()!=null &&
                        !corrida.getConta().getImagem().isEmpty()) {
                    imageUri = Uri.parse("https://app.example"+corrida.getConta().getImagem());
                }


                cToolbar = (Toolbar) findViewById(R.id.card_toolbar);
                cToolbar.setTitle(usuario_nome);
                cToolbar.setTitleTextColor(getResources().getColor(R.color.colorCard));
                // The card toolbar becomes the action bar, which is where the emergency menu from
                // onCreateOptionsMenu appears.
                setSupportActionBar(cToolbar);


                mImage = (SimpleDraweeView) findViewById(R.id.cliente_foto);
                if (imageUri!=null)
                    mImage.setImageURI(imageUri);


                TextView cliente_telefone = (TextView)findViewById(R.id.cliente_telefone);
                cliente_telefone.setText(c_telefone);

                TextView cliente_distancia = (TextView)findViewById(R.id.cliente_distancia);
                cliente_distancia.setText(c_distancia);

                TextView cliente_rua = (TextView)findViewById(R.id.cliente_rua);
                cliente_rua.setText(c_adress);

                TextView cliente_cidade_bairro = (TextView)findViewById(R.id.cliente_bairro);
                cliente_cidade_bairro.setText(c_cidade);

                TextView cliente_ref = (TextView)findViewById(R.id.cliente_ref);
                cliente_ref.setText(c_ref);


                TextView cliente_dest = (TextView)findViewById(R.id.cliente_destino);
                cliente_dest.setText(c_destino);


                DateFormat df = DateFormat.getTimeInstance();
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                df.format(new Date());

                // Same view as mAceitarCorridaButton; listeners are only set for a valid ride, so
                // on an invalid card taps and the clicks replayed from onActivityResult do
                // nothing.
                Button bt_aceitar_corrida = (Button) findViewById(R.id.bt_aceitar_corrida);
                bt_aceitar_corrida.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionButtonAceitarCorrida(intent);
                    }
                });

                Button bt_rejeitar_corrida = (Button) findViewById(R.id.bt_rejeitar_corrida);
                bt_rejeitar_corrida.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionButtonRejeitarCorrida(intent);
                    }
                });

            }

        }

    }

    /**
     * Includes the map button, so the map screen cannot be reopened while a request is pending or
     * after expiry.
     */
    private void setEnabledAllButtons(Boolean isEnabled){
        mRejeitarCorridaButton.setEnabled(isEnabled);
        mAceitarCorridaButton.setEnabled(isEnabled);
        mVerMapaButton.setEnabled(isEnabled);
    }

    /**
     * Buttons are disabled first so repeated taps cannot queue a second request; only the error
     * listener turns them back on.
     */
    private void actionButtonAceitarCorrida(final Intent intent){
        // disable buttons
        setEnabledAllButtons(false);

        HashMap<String, String> params = new HashMap<>();

        long id_user = UserProfileManager.getUserID(this);
        if(id_user == -1){
            showErrorSnackbar("ERRO: usuário inexistente. Você está logado?");
        } else {
            // Accept and reject send the same three params; id_task is empty when the notification
            // carried none.
            params.put("piloto_id", ""+id_user);
            params.put("corrida_id", notificacao_id);
            params.put("id_task", id_task);

            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(this,
                    "https://app.example/api/v1/corrida/aceitarcorrida/",
                    params,
                    createAceitarCorridaSuccessListener(),
                    createMyReqErrorListener());

            if(myReq == null){
                // error making signed request
                showErrorSnackbar(getString(R.string.request_error_null));
            } else {
                MyApplication.addToRequestQueue(myReq);

                // Set only once the request is queued, so the countdown's onFinish leaves the
                // decision to the response.
                mWaitingActionResponse = true;
                // Captured now because the success listener runs later and needs these extras for
                // the next screen.
                mCorridaAceitaBundle = intent.getExtras();
            }

        }
    }

    private void actionButtonRejeitarCorrida(final Intent intent){
        // disable buttons
        setEnabledAllButtons(false);

        HashMap<String, String> params = new HashMap<>();

        long id_user = UserProfileManager.getUserID(this);
        if(id_user == -1){
            showErrorSnackbar("ERRO: usuário inexistente. Você está logado?");
        } else {
            params.put("piloto_id", ""+id_user);
            params.put("corrida_id", notificacao_id);
            params.put("id_task", id_task);

            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(this,
                    "https://app.example/api/v1/corrida/rejeitarcorrida/",
                    params,
                    createRejeitarCorridaSuccessListener(),
                    createMyReqErrorListener());

            if(myReq == null){
                // error making signed request
                showErrorSnackbar(getString(R.string.request_error_null));
            } else {
                // Unlike accept, reject does not wait: the timer is cancelled and the screen is
                // left right after queuing, so reject responses find the screen finishing.
                MyApplication.addToRequestQueue(myReq);
                mWaitingActionResponse = false;
                if (mCountdownTimer != null){
                    mCountdownTimer.cancel();
                }

                backAction();

            }
        }
    }

    /**
     * Reads "success" as a string, and Boolean.parseBoolean treats only "true", in any letter
     * case, as success. Otherwise "motivo" is shown and the screen returns to the list; on success
     * the countdown is stopped so it cannot fire after this screen finishes, and the saved extras
     * go to CorridaEmAndamentoActivity. A response without these keys goes to the catch and is
     * only logged.
     */
    private Response.Listener<JSONObject> createAceitarCorridaSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE OK >>> ", response.toString());
                // Cleared before parsing so the pending state no longer holds back expiry
                // handling.
                mWaitingActionResponse = false;

                String sucesso = "";
                try {
                    sucesso = response.getString("success");
                    if (!Boolean.parseBoolean(sucesso)){
                        String motivo = response.getString("motivo");
                        showErrorSnackbar(motivo);
                        prepareBackToApp();
                    } else {
                        if (mCountdownTimer != null){
                            mCountdownTimer.cancel();
                        }
                        Intent corrida_em_andamento = new Intent(CorridaActivity.this, CorridaEmAndamentoActivity.class);
                        if (mCorridaAceitaBundle != null){
                            corrida_em_andamento.putExtras(mCorridaAceitaBundle);
                        }

                        startActivity(corrida_em_andamento);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Only logs, since by the time a reject response arrives the screen has already been left.
     */
    private Response.Listener<JSONObject> createRejeitarCorridaSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE OK >>> ", "Corrida rejeitada com sucesso");
            }
        };
    }

    /**
     * Shared by accept and reject. It re-enables the buttons for a retry only while the screen is
     * not finishing and the request has not expired; an expired one goes back as the countdown
     * would have. After a reject the screen is finishing, so nothing changes.
     */
    private Response.ErrorListener createMyReqErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()) {
                    mWaitingActionResponse = false;
                    if (mCountdownFinished) {
                        showInfoSnackbar(getString(R.string.corrida_expirada));
                        prepareBackToApp();
                    } else {
                        setEnabledAllButtons(true);
                    }
                }

                // Volley errors can carry no message, in which case nothing is logged.
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                }
            }
        };
    }


    /**
     * Text-to-speech
     */
    @Override
    public void onInit(int code) {
        // On success the engine speaks in the device locale; on failure tts is nulled, which
        // onDestroy checks.
        if (code == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.getDefault());
        } else {
            tts = null;
            Toast.makeText(this, "Failed to initialize TTS engine.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy(){
        // Teardown: TTS shut down, timer cancelled so onFinish cannot run on a destroyed screen,
        // and the alert player released.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if (mCountdownTimer != null){
            mCountdownTimer.cancel();
        }

        if (player != null) {
            player.release();
        }

        super.onDestroy();
    }

    /*
     * END Text-To-Speech
     */




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the emergency action to the card toolbar.
        getMenuInflater().inflate(R.menu.menu_emergency, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action_handled = false;

        // The emergency item opens EmergencyActivity on top of this screen; any other item goes to
        // the superclass.
        if (item.getItemId()==R.id.action_emergency)
        {

            Intent in = new Intent(this,EmergencyActivity.class);
            startActivity(in);

            action_handled = true;

        } else {

            // let the superclass handle it.
            action_handled = super.onOptionsItemSelected(item);

        }

        return action_handled;
    }

}
