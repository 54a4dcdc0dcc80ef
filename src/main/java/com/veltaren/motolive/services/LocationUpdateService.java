/*
 * Started service that listens for GPS fixes on the main thread from onCreate until onDestroy and
 * posts each one as "lat,lng" through Funcionario.sendLocationToServer. The static helpers start
 * and stop it; Android creates a started service only once, so enabling it again while it runs
 * does not register a second listener. Upload failures are only logged.
 */
package com.veltaren.motolive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.veltaren.motolive.domain.rh.listeners.FuncionarioSendLocationListener;
import com.veltaren.motolive.domain.rh.models.Funcionario;

/**
 * Sends every GPS fix to the server while it runs.
 */
public class LocationUpdateService extends Service implements LocationListener {

    /**
     * Minimum time between GPS updates, in milliseconds, passed to requestLocationUpdates together
     * with a minimum distance of 0.
     */
    private static final long UPDATE_INTERVAL = 15 * 1000;

    private LocationManager mLocationManager;

    public static void enableLocationUpdates(Context context) {
        context.startService(new Intent(context, LocationUpdateService.class));
    }

    public static void disableLocationUpdates(Context context) {
        context.stopService(new Intent(context, LocationUpdateService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Without the location permission this throws SecurityException; it is logged, and the
            // service keeps running with no updates.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(">> LOC_SERVICE", "sem permissao de localizacao: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener so fixes stop reaching a destroyed service.
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null means the service cannot be bound; it can only be started and stopped.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The doubles are joined with a comma and no space, e.g. latitude -23.5 and longitude
        // -46.6 give "-23.5,-46.6".
        String userGeolocation = location.getLatitude() + "," + location.getLongitude();

        Funcionario.sendLocationToServer(this, userGeolocation, new FuncionarioSendLocationListener() {
            @Override
            public void callbackUpdateLocation(boolean success, String msg) {
                if (!success) {
                    Log.e("callbackUpdateLocation", "nao foi possivel enviar posicao ao servidor: " + msg);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
