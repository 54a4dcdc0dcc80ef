/*
 * Keeps a fused-location client running for the activity's lifetime and hands each fix to
 * subclasses through handleNewLocation. onCreate builds the GoogleApiClient and a LocationRequest
 * from the overridable priority and interval hooks. onResume connects the client, and onConnected
 * then delivers the cached last fix, if permission allows, and subscribes to periodic updates. If
 * fine-location permission is missing, checkOrRequestMyLocationPermission asks for it, sometimes
 * after a rationale dialog, and onRequestPermissionsResult subscribes once it is granted. Updates
 * are removed and the client disconnected only in onDestroy, so fixes keep arriving while the
 * activity is paused.
 */
package com.veltaren.motolive.base;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.veltaren.motolive.R;

/**
 * Registers itself as connection callback, failure listener and location listener on its own
 * client; concrete subclasses must supply handleNewLocation and onReceiveNotification.
 */
public abstract class MyLocationBaseActivity extends MyBaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Created in onCreate before any connection callback can fire, so the callbacks and the
     * permission result use it directly.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built once in initLocation and reused for every requestLocationUpdates call, whether it
     * comes from onConnected or from onRequestPermissionsResult.
     */
    private LocationRequest mLocationRequest;

    /**
     * Request code for the Play services error-resolution activity started from
     * onConnectionFailed.
     */
    private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the
     * fine-location request.
     */
    private final static int PERMISSION_MY_LOCATION_REQUEST_CODE = 66;
    /**
     * Lets the rationale dialog's anonymous click listener pass the activity to
     * requestPermissions, where a bare this would be the listener.
     */
    private Activity mSelfActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mSelfActivity = this;

        // Only builds the client and the request; connecting is left to onResume, which runs after
        // onCreate.
        initLocation();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Connects the client unless it is already connected; the actual subscription happens
        // later in onConnected.
        resumeLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because this runs only here, a paused or stopped activity keeps receiving location
        // updates until it is destroyed.
        stopLocationUpdates();
    }

    /**
     * Public so callers can reconnect after stopLocationUpdates. A null client, meaning
     * initLocation has not run, is only logged.
     */
    public void resumeLocationUpdates(){
        Log.i(">> LOC_BASE_ACTIVITY", "resumeLocationUpdates!");
        if(mGoogleApiClient != null) {
            Log.i(">> LOC_BASE_ACTIVITY", "mGoogleApiClient != null!");
            if(!mGoogleApiClient.isConnected()) {
                Log.i(">> LOC_BASE_ACTIVITY", "mGoogleApiClient not connected. Connecting...");
                mGoogleApiClient.connect();
            } else {
                Log.i(">> LOC_BASE_ACTIVITY", "mGoogleApiClient already connected.");
            }
        } else {
            Log.i(">> LOC_BASE_ACTIVITY", "mGoogleApiClient == null!");
        }

    }

    /**
     * Does nothing unless connected. removeLocationUpdates needs a connected client, so it must
     * come before disconnect.
     */
    public void stopLocationUpdates(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }


    //Constants for Setup Google Location Services
    protected long getLocationUpdateInterval(){
        // Set the update interval to 15 seconds
        return 15 * 1000;
    }

    /**
     * With both hooks at 15 * 1000 = 15000 ms, fixes reach this listener no faster than the normal
     * pace, even when other apps request quicker ones.
     */
    protected long getLocationUpdateFastestInterval(){
        // Set the fastest update interval to 15 seconds
        return 15 * 1000;
    }

    /**
     * Subclasses can override this to trade accuracy for battery; the value is read once, in
     * initLocation.
     */
    protected int getLocationUpdatePriority(){
        return LocationRequest.PRIORITY_HIGH_ACCURACY;
    }

    /**
     * Must run before the client connects, since onConnected passes mLocationRequest to
     * requestLocationUpdates. The hooks are read only here, so later overrides affect nothing
     * already built.
     */
    protected void initLocation() {
        buildGoogleApiClient();
        mLocationRequest = LocationRequest.create()
                .setPriority(getLocationUpdatePriority())
                .setInterval(getLocationUpdateInterval())
                .setFastestInterval(getLocationUpdateFastestInterval());
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Receives the cached fix from onConnected, which skips a null one, and every periodic update
     * from onLocationChanged.
     */
    protected abstract void handleNewLocation(Location location);


    @Override
    public void onConnected(Bundle bundle) {
        // Null when no fix is cached yet, for example right after the device starts, or while the
        // location permission is not granted.
        Location location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ? LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient) : null;

        if (location != null) {
            handleNewLocation(location);
        }
        // When permission is missing, the check starts an asynchronous request and returns false;
        // the subscription then happens in onRequestPermissionsResult instead.
        if(mGoogleApiClient.isConnected() && checkOrRequestMyLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }


    /**
     * Reconnects the GoogleApiClient when the connection is suspended
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.i("Mapa Google API", "Connection suspended");
        // A successful reconnect leads back to onConnected, which subscribes to updates again.
        mGoogleApiClient.connect();
    }

    /**
     * If connectionResult has a resolution, use startResolutionForResult
     * @param connectionResult
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("Mapa Google API", "Connection failed: ConnectionResult.getErrorCode() = "
                 + connectionResult.getErrorCode()
        );

        // Google Play services can resolve some errors it encounters. If the error has a
        // resolution, try sending an Intent to start a Google Play services activity that can
        // resolve error.
        if (connectionResult.hasResolution()) {
            // On success the outcome returns under CONNECTION_FAILURE_RESOLUTION_REQUEST. A failed
            // send is only printed, and the client stays disconnected until the next
            // resumeLocationUpdates.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            // If no resolution is available, log the error code
            Log.i("Mapa Google API", "Location services connection failed with code " +
                    connectionResult.getErrorCode());
        }
    }



    @Override
    public void onLocationChanged(Location location) {
        // Each periodic fix, by default every 15000 ms, goes straight to the subclass.
        handleNewLocation(location);
    }



    /**
     * Returns true only if the permission is already granted. Otherwise it starts a request, or
     * shows a dialog, and returns false at once; the user's answer arrives in
     * onRequestPermissionsResult.
     */
    protected boolean checkOrRequestMyLocationPermission() {
        boolean isPermissionGranted = true;

        //Check location permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("ACCESS_FINE_LOCATION", "PERMISSION_GRANTED");
        } else {

            // Permission is missing and must be requested.
            isPermissionGranted = false;

            // True after an earlier denial, so the user sees a dialog explaining the need before
            // being asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain why the permission is needed before requesting it
                View containerView = findViewById(R.id.root_layout_activity);
                // If the subclass layout lacks this root view, no dialog appears and this branch
                // makes no request.
                if (containerView != null) {
                    AlertDialog.Builder locationDialog = new AlertDialog.Builder(this);
                    locationDialog.setTitle(getString(R.string.app_name));
                    locationDialog.setMessage(getString(R.string.permission_mylocation));
                    locationDialog.setPositiveButton(getString(R.string.error_location_disabled_positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mSelfActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSION_MY_LOCATION_REQUEST_CODE);
                        }
                    });
                    locationDialog.setNegativeButton(getString(R.string.error_location_disabled_negative_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the dialog makes no permission request and only shows the
                            // error message.
                            showErrorSnackbar(getString(R.string.permission_mylocation_error));
                        }
                    });
                    locationDialog.show();
                }

            } else {

                /*
                 * This activity receives the result of the request in onRequestPermissionsResult.
                 */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_MY_LOCATION_REQUEST_CODE);
            }
        }
        return isPermissionGranted;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for other request codes are ignored here.
        if (requestCode == PERMISSION_MY_LOCATION_REQUEST_CODE) {
            Log.i("ACCESS_FINE_LOCATION", "permissions.length > 0 => " + (permissions.length > 0));
            // An interrupted request delivers empty arrays
            if (permissions.length > 0 && grantResults.length > 0) {
                Log.i("ACCESS_FINE_LOCATION", "permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION => " + (permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION));
                Log.i("ACCESS_FINE_LOCATION", "grantResults[0] == PackageManager.PERMISSION_GRANTED => " + (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                Log.i("ACCESS_FINE_LOCATION", "grantResults[0] == PackageManager.PERMISSION_GRANTED => " + (grantResults[0] == PackageManager.PERMISSION_GRANTED));
            }
            Log.i("ACCESS_FINE_LOCATION", "permissions => " + permissions);
            Log.i("ACCESS_FINE_LOCATION", "grantResults => " + grantResults);

            // Only the first entry is checked, because just one permission is ever requested.
            if (permissions.length > 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("ACCESS_FINE_LOCATION", "PERMISSION_GRANTED");

                // If the client is not connected yet, onConnected will subscribe by itself later,
                // since the permission is then granted.
                if(mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
            } else {
                Log.e("ACCESS_FINE_LOCATION", "PERMISSION_DENIED - onRequestPermissionsResult");
                // Also reached for an interrupted request, whose arrays are empty.
                showErrorSnackbar(getString(R.string.permission_mylocation_error));
            }
        }
    }

    /**
     * Kept abstract so every concrete subclass must implement it.
     */
    @Override
    protected abstract void onReceiveNotification(Intent intent);
}
