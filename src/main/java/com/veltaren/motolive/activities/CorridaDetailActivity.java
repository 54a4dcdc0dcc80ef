/*
 * Shows one ride's details by hosting CorridaDetailFragment, handing it the item_id and item_json
 * extras of the launching intent. While open it reacts to pushed notifications, replacing itself
 * with CorridaActivity when a new ride request arrives. It also reports each location update from
 * its location base class to the server as a "latitude,longitude" string.
 */
package com.veltaren.motolive.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyLocationBaseActivity;
import com.veltaren.motolive.domain.rh.listeners.FuncionarioSendLocationListener;
import com.veltaren.motolive.domain.rh.models.Funcionario;
import com.veltaren.motolive.notificacao.NotificationReceiver;

/**
 * An activity representing a single Corrida detail screen.
 */
public class CorridaDetailActivity
        extends MyLocationBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_corrida_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own detail action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Both values are copied from the intent as strings; a missing extra is passed on as
            // null.
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            arguments.putString("item_json",
                    getIntent().getStringExtra("item_json"));
            CorridaDetailFragment fragment = new CorridaDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.corrida_detail_container, fragment)
                    .commit();
        }
    }



    @Override
    protected void onReceiveNotification(Intent intent){
        // A ride request opens its own screen; any other notification goes to NotificationReceiver
        // for the user.
        if(!checkCorridaNotification(intent)){
            NotificationReceiver.notifyUser(this, intent);
        }

    }

    /**
     * Returns true only for notificacao_tipo "corrida"; then all extras are forwarded unchanged to
     * CorridaActivity, which reads notificacao_obj and notificacao_extras from them, and this
     * screen finishes so it is no longer on the back stack.
     */
    protected boolean checkCorridaNotification(Intent intent){

        boolean notification_was_corrida = false;
        if(intent.hasExtra("notificacao_tipo")){

            String notificacao_tipo = intent.getStringExtra("notificacao_tipo");

            if(notificacao_tipo.equals("corrida"))
            {
                notification_was_corrida = true;
                Intent notifIntent = new Intent(this, CorridaActivity.class);
                notifIntent.putExtras(intent.getExtras());
                startActivity(notifIntent);
                finish();
            } else {
                Log.d(">> Notif", "KEY TIPO NAO EH CORRIDA");
            }
        } else {
            Log.d(">> Notif", "SEM KEY TIPO");
        }

        return notification_was_corrida;
    }


    /**
     * Each update is sent as "lat,lng", e.g. latitude -23.5 and longitude -46.6 give
     * "-23.5,-46.6"; a failed send is only logged, and the next update sends again.
     */
    @Override
    protected void handleNewLocation(Location location) {
        Log.i(">> NEW LOCATION", "Location update inside app");

        String userGeolocation = location.getLatitude() + "," + location.getLongitude();
        // send the location to the server
        Funcionario.sendLocationToServer(this, userGeolocation, new FuncionarioSendLocationListener() {
            @Override
            public void callbackUpdateLocation(boolean success, String msg) {
                if (!success){
                    Log.e("callbackUpdateLocation", "nao foi possivel enviar posicao ao servidor: " + msg);
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_emergency, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action_handled = false;

        // Same handling as on the ride card: the emergency item opens EmergencyActivity, and every
        // other item, including the Up button, goes to the superclass.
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
