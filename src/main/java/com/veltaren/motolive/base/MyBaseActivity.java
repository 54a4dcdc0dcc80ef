/*
 * Base for the app's activities. On resume it marks the app visible, prompts when location is off,
 * keeps the screen awake over the lock screen and registers two receivers built in onCreate; on
 * pause it unregisters them, so they only fire while the activity is visible. The notification
 * receiver consumes the ordered broadcast and hands the intent to the subclass's
 * onReceiveNotification. Logout runs in steps: actionLogout shows a progress dialog and asks for
 * device unregistration, the resulting broadcast reaches onDeviceUnregistered, and onLogout clears
 * the dialog and either returns to MainActivity or shows an error. It also has snackbar and
 * keyboard helpers.
 */
package com.veltaren.motolive.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.motolive.MainActivity;
import com.veltaren.motolive.R;
import com.veltaren.notificacao.gcm.RegistrationIntentService;
import com.veltaren.utils.SnackbarCreator;

public abstract class MyBaseActivity extends ActionBarActivity {
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    protected BroadcastReceiver onNotification = null;
    protected BroadcastReceiver mDeviceRegistrationBroadcastReceiver = null;
    public static final String RESULT_CASCADE_FINISH = "finish";
    /**
     * Set by actionLogout and dismissed in onLogout; it stays null if no logout was started.
     */
    private ProgressDialog mLogoutProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initNotificationReceiver();
        initLogoutReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        checkLocationActive();
        keepAppOn();
        registerNotificationReceiver();
        registerLogoutReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        // Pairs with the two registrations made in onResume.
        unregisterAllReceivers();
    }

    /**
     * Lets the window show over the lock screen, dismiss it, wake the display and stay on while
     * visible; it runs on every resume.
     */
    public void keepAppOn() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Check if location service is online
     * */
    public void checkLocationActive() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The prompt appears only when both the GPS and the network providers are off; either one
        // enabled is enough to skip it.
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // notify user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error_location_title))
            .setMessage(getString(R.string.error_location_disabled))
            .setPositiveButton(getString(R.string.error_location_disabled_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                    dialog.dismiss();
                }
            })
            .setNeutralButton(getString(R.string.error_location_disabled_negative_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            // With back and outside touches disabled, the dialog can only be closed through one of
            // its two buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Called for each notification broadcast received while the activity is resumed.
     */
    protected abstract void onReceiveNotification(Intent intent);

    protected void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter(getString(R.string.gcm_nofitication_broadcast_id));
        // A priority above the default lets this receiver get the ordered broadcast before
        // receivers with lower priority.
        filter.setPriority(100);
        registerReceiver(onNotification, filter);
    }

    protected void registerLogoutReceiver() {
        IntentFilter filter = new IntentFilter("unregistrationComplete");
        filter.addAction("unregistrationFailed");
        registerReceiver(mDeviceRegistrationBroadcastReceiver, filter);
    }

    protected void unregisterAllReceivers() {
        unregisterReceiver(onNotification);
        unregisterReceiver(mDeviceRegistrationBroadcastReceiver);
    }

    protected void initNotificationReceiver() {
        onNotification = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("<*> BroadcastReceiver", "Entrou na onNotification MyBaseActivity!");
                // Aborting stops the ordered broadcast from reaching lower-priority receivers, so
                // a visible activity takes over the notification and the subclass decides whether
                // to alert the user.
                abortBroadcast();
                onReceiveNotification(intent);
            }
        };
    }

    protected void initLogoutReceiver() {
        // Device Registration Receiver
        mDeviceRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DevRegBroadcast", "received!");
                // These match the two actions registered in registerLogoutReceiver; any other
                // action is ignored.
                if (intent.getAction().equals("unregistrationComplete")) {
                    Log.d("DevRegBroadcast", "completed!");
                    onDeviceUnregistered(true);
                } else if (intent.getAction().equals("unregistrationFailed")) {
                    Log.d("DevRegBroadcast", "failed");
                    onDeviceUnregistered(false);
                }
            }
        };
    }

    /**
     * Only a successful unregistration clears the local login through LoginHmac.logout; a failure
     * keeps the session and shows an error.
     */
    protected void onDeviceUnregistered(boolean success) {
        if(!success) {
            onLogout(false);
        } else {
            LoginHmac.logout(this);
            onLogout(true);
        }
    }

    protected void onLogout(boolean success) {
        if(mLogoutProgressDialog != null) {
            mLogoutProgressDialog.dismiss();
        }

        if(success) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            showErrorSnackbar(getString(R.string.action_logout_error));
        }
    }

    protected void actionLogout() {
        // The indeterminate dialog stays up until the unregistration result reaches onLogout.
        mLogoutProgressDialog = ProgressDialog.show(this, "",
                getString(R.string.action_logout_progress), true);
        // The result arrives later as a broadcast, which is only received while this activity is
        // resumed.
        RegistrationIntentService.unregisterDeviceOnServer(getApplicationContext());
    }

    /**
     * The snackbar helpers anchor to this view, so each subclass layout needs a view with the id
     * root_layout_activity.
     */
    protected View getRootView() {
        return findViewById(R.id.root_layout_activity);
    }

    protected Snackbar getInfoSnackbar(String msg) {
        return SnackbarCreator.createInfoSnackbar(this, getRootView(), msg);
    }
    protected Snackbar getErrorSnackbar(String msg) {
        return SnackbarCreator.createErrorSnackbar(this, getRootView(), msg);
    }
    protected void showInfoSnackbar(String msg) {
        getInfoSnackbar(msg).show();
    }
    protected void showErrorSnackbar(String msg) {
        getErrorSnackbar(msg).show();
    }

    protected void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window that owns the given view, with no extra flags.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
