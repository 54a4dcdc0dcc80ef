/*
 * Shows a waiting screen for a user whose account is inactive, and moves on to the ride list once
 * the server reports the account as active. onCreate builds the toolbar, drawer and profile
 * header, then runs checkIsUserActive without feedback, and the floating button reruns it with
 * snackbar feedback. While a check runs, the progress bar is shown and the button hidden through
 * esconderFab and mostrarFab, whose shared flag fabListener reads to correct animations that end
 * in the wrong state. A pushed notification of type "usuario_ativado" also opens the ride list,
 * and each location update from the base class is sent to the server.
 */
package com.veltaren.motolive.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.listeners.UserProfileListener;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.loginhmac.utils.ConnectionUtils;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyLocationBaseActivity;
import com.veltaren.motolive.domain.rh.listeners.FuncionarioSendLocationListener;
import com.veltaren.motolive.domain.rh.models.Funcionario;
import com.veltaren.motolive.notificacao.NotificationReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UsuarioInativoActivity extends MyLocationBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String LOG_TAG = "UsuarioInativoActivity";
    private FloatingActionButton mFab;
    private ProgressBar mProgressBar;
    /**
     * Desired button visibility, kept apart from the animated state so that the last call to
     * esconderFab or mostrarFab wins even when show and hide animations overlap.
     */
    private boolean mFabShouldBeShown = true;
    /**
     * Inflated once and then reused, so repeated calls to refreshMenuUserInfo update one header
     * instead of stacking new ones.
     */
    private View menu_header_layout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco has to be initialized before the layout holding a SimpleDraweeView is inflated.
        Fresco.initialize(this);
        setContentView(R.layout.activity_usuario_inativo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkIsUserActive(true);
            }
        });

        // The first check passes false, so opening the screen shows no snackbar whatever the
        // result.
        initMenu();

        // Initial check
        checkIsUserActive(false);
    }

    protected void initMenu() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        refreshMenuUserInfo();
    }

    public void refreshMenuUserInfo() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().findItem(R.id.menuAcoes);

        if (menu_header_layout == null) {
            menu_header_layout = navigationView.inflateHeaderView(R.layout.nav_header_corridas_realizadas);
        }
        SimpleDraweeView menu_image = (SimpleDraweeView) menu_header_layout.findViewById(R.id.nav_header_user_image);
        UserProfile userProfile = UserProfileManager.getUserProfile(this);
        // With no locally stored profile, the header keeps whatever it showed before.
        if (userProfile != null) {
            // The thumbnail is a path appended to a fixed host; a null or empty path leaves the
            // image view as it was.
            if (userProfile.getThumbnail() != null && !userProfile.getThumbnail().isEmpty()) {
                Uri imageUri = Uri.parse("https://rides.example" + userProfile.getThumbnail());
                menu_image.setImageURI(imageUri);
            }
            ((TextView) menu_header_layout.findViewById(R.id.nav_header_username)).setText(userProfile.getUsuario().getSocialName());
            ((TextView) menu_header_layout.findViewById(R.id.nav_header_email)).setText(userProfile.getUsuario().getEmail());
            TextView tv_data_limite = (TextView) menu_header_layout.findViewById(R.id.nav_header_date_license);
            Date data_limite = userProfile.getDataLimiteLicenca();
            if (data_limite != null) {
                String data_limite_licenca = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(data_limite);
                String data_text = getString(R.string.menu_date_license) + " " + data_limite_licenca;
                tv_data_limite.setText(data_text);

                // DAYS.convert truncates toward zero: 29 days 23 hours left gives 29 and red text,
                // 30 days 1 hour gives 30 and white, and a date already past gives a negative
                // count and red.
                long diff = data_limite.getTime() - new Date().getTime();
                if(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 30) {
                    tv_data_limite.setTextColor(ContextCompat.getColor(this, R.color.md_red_400));
                } else {
                    tv_data_limite.setTextColor(ContextCompat.getColor(this, R.color.md_white_1000));
                }
            } else {
                // Clearing the text and resetting the colour keeps a red warning from an earlier
                // refresh from lingering.
                tv_data_limite.setText("");
                tv_data_limite.setTextColor(ContextCompat.getColor(this, R.color.md_white_1000));
            }
        }
    }

    @Override
    protected void onReceiveNotification(Intent intent) {
        // Any notification not consumed as an activation is passed on so the user still sees it.
        if(!checkNotificationUserActive(intent)) {
            NotificationReceiver.notifyUser(this, intent);
        }
    }

    /**
     * Returns true only when the "notificacao_tipo" extra equals "usuario_ativado"; then it opens
     * the ride list with all of the notification's extras and finishes this screen. A missing key
     * or any other type is logged and returns false.
     */
    protected boolean checkNotificationUserActive(Intent intent) {
        if (intent.hasExtra("notificacao_tipo")) {
            if (intent.getStringExtra("notificacao_tipo").equals("usuario_ativado")) {
                Intent notifIntent = new Intent(this, CorridaListActivity.class);
                notifIntent.putExtras(intent.getExtras());
                startActivity(notifIntent);
                finish();
                return true;
            } else {
                Log.d(LOG_TAG, ">> Notif KEY TIPO NAO EH CORRIDA");
            }
        } else {
            Log.d(LOG_TAG, ">> Notif SEM KEY TIPO");
        }
        return false;
    }

    @Override
    protected void handleNewLocation(Location location) {
        // Comma-joined pair, for example latitude -23.5 and longitude -46.6 give "-23.5,-46.6".
        String userGeolocation = location.getLatitude() + "," + location.getLongitude();
        Log.d(LOG_TAG, "Geolocation received: " + userGeolocation);

        // Update server with user location
        Funcionario.sendLocationToServer(this, userGeolocation, new FuncionarioSendLocationListener() {
            @Override
            public void callbackUpdateLocation(boolean success, String msg) {
                if (!success) {
                    Log.e(LOG_TAG, "callbackUpdateLocation: nao foi possivel enviar posicao ao servidor: " + msg);
                } else {
                    Log.i(LOG_TAG, "callbackUpdateLocation: nao foi possivel enviar posicao ao servidor: " + msg);
                }
            }
        }, false);
    }

    /**
     * Fetches the profile from the server. A null result shows an error, and an inactive user gets
     * an info message, both only when notifyUser is true; an active user goes straight to the ride
     * list.
     */
    public void checkIsUserActive(final boolean notifyUser) {
        mProgressBar.setVisibility(View.VISIBLE);
        esconderFab();
        UserProfileManager.getUserProfileFromServer(this, new UserProfileListener() {
            @Override
            public void callbackUserProfile(UserProfile userProfile) {
                // The progress bar and button are restored before branching, so they come back in
                // every outcome, including a failed fetch.
                mProgressBar.setVisibility(View.GONE);
                mostrarFab();
                if (userProfile == null) {
                    if (notifyUser) {
                        showErrorSnackbar(getString(R.string.error_get_user_info));
                    }
                } else if (userProfile.getUsuario().isActive()) {
                    Intent homeIntent = new Intent(getApplicationContext(), CorridaListActivity.class);
                    startActivity(homeIntent);
                    // Finishing removes this screen from the back stack, so Back does not return
                    // to the waiting screen.
                    finish();
                } else {
                    if (notifyUser) {
                        showInfoSnackbar(getString(R.string.info_usuario_inativo));
                    }
                }
            }
        }, false);
    }

    public void esconderFab() {
        mFabShouldBeShown = false;
        mFab.hide(fabListener);
    }

    public void mostrarFab() {
        mFabShouldBeShown = true;
        mFab.show(fabListener);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The offline check comes first, so while offline every item, logout and support included,
        // only shows the error; the drawer is closed in every case.
        if (!ConnectionUtils.isOnline(this)) {
            showErrorSnackbar("No momento está sem conexão com a internet");
        } else if (id == R.id.logout) {
            // Only starts device unregistration; the actual logout completes later through the
            // broadcast handled in the base class.
            super.actionLogout();
        } else if (id == R.id.suporte) {
            Intent suporteIntent = new Intent(this, SuporteActivity.class);
            startActivity(suporteIntent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Runs after each show or hide animation ends and reverses it if the flag has changed
     * meanwhile. For example, mostrarFab followed quickly by esconderFab sets the flag false, so
     * when the show finishes onShown hides the button again.
     */
    FloatingActionButton.OnVisibilityChangedListener fabListener = new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onShown(FloatingActionButton fab) {
            super.onShown(fab);
            if(!mFabShouldBeShown) {
                fab.hide();
            }
        }

        @Override
        public void onHidden(FloatingActionButton fab) {
            super.onHidden(fab);
            if(mFabShouldBeShown) {
                fab.show();
            }
        }
    };
}
