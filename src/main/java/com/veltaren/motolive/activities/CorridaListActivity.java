/*
 * Hosts a master/detail list of rides inside a navigation drawer whose header shows the signed-in
 * user's photo, name, e-mail and license end date. On creation it first checks whether the
 * launching intent is a ride notification and, if so, hands that intent's extras to
 * CorridaActivity and finishes. It then builds the drawer and asks the server for a fresh license
 * date, which redraws the header when it reports a change. Whether the layout holds a detail
 * container decides if a selected item opens a detail fragment in place or a separate detail
 * activity. Drawer items handle profile editing, support, an inline password-change dialog and
 * logout, and each location update from the base activity is sent to the server.
 */
package com.veltaren.motolive.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.listeners.UserChangePasswordListener;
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

/**
 * An activity representing a list of Corridas. This activity has different
 * presentations depending on the layout. In single-pane mode, the activity
 * presents a list of items, which when touched, lead to a
 * {@link CorridaDetailActivity} representing item details. In two-pane mode, the
 * activity presents the list of items and item details side-by-side.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link CorridaListFragment} and the item details (if present) is a
 * {@link CorridaDetailFragment}.
 * <p/>
 * This activity also implements the required
 * {@link CorridaListFragment.Callbacks} interface to listen for item selections.
 */
public class CorridaListActivity extends MyLocationBaseActivity
        implements CorridaListFragment.Callbacks, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code for the profile screen; onActivityResult compares against this same value to
     * know when to redraw the drawer header.
     */
    public final static int RESULT_EDITAR_PERFIL = 1001;

    // Whether or not the activity is in two-pane mode.
    private boolean mTwoPane;
    /**
     * The drawer header is inflated once and then reused, because refreshMenuUserInfo runs several
     * times and inflateHeaderView would otherwise stack one more header on each call.
     */
    private View menu_header_layout = null;
    /**
     * Current password-change dialog and its inflated view, kept in fields so the click listeners
     * created in onNavigationItemSelected reach them.
     */
    private AlertDialog dialog;
    private View layout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco must be initialised before setContentView, because the drawer header uses a
        // SimpleDraweeView that needs Fresco when it is inflated.
        Fresco.initialize(this);

        setContentView(R.layout.lista_de_corridas);

        // Verifica se a activity foi chamada por uma notificacao
        checkCorridaNotification(getIntent());

        // Verifica/inicia menu
        initMenu();

        // Only a layout that has the detail container switches on two-pane mode, and that layout
        // must also contain the list fragment under corrida_list for the cast and call below.
        if (findViewById(R.id.corrida_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((CorridaListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.corrida_list))
                    .setActivateOnItemClick(true);
        }

        // Being offline only shows a warning here; the screen still loads.
        if(!ConnectionUtils.isOnline(this)){
            showErrorSnackbar("No momento está sem conexão com a internet");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets up the toolbar and drawer toggle, then fills the header from the cached profile and
     * starts the server license check, which may refill the header later.
     */
    protected void initMenu() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getTitle());

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        refreshMenuUserInfo();
        checkUserLicenseInfo();
    }

    /**
     * Redraws the header from the locally stored profile. It is called from initMenu, after a
     * successful server license check and after the profile editor returns OK, so it must tolerate
     * being run repeatedly on the same header view.
     */
    public void refreshMenuUserInfo(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navigationView.getMenu().findItem(R.id.menuAcoes);

        // Interface Nav_header menu
        if(this.menu_header_layout == null) {
            this.menu_header_layout = navigationView.inflateHeaderView(R.layout.nav_header_corridas_realizadas);
        }

        // Image
        SimpleDraweeView menu_image = (SimpleDraweeView) menu_header_layout.findViewById(R.id.nav_header_user_image);
        UserProfile userProfile = UserProfileManager.getUserProfile(this);

        if(userProfile != null) {
            // The thumbnail is a server-relative path appended to a fixed base address; a null or
            // empty value leaves the image unchanged.
            if(userProfile.getThumbnail() != null && !userProfile.getThumbnail().isEmpty()) {
                Uri imageUri = Uri.parse("https://app-server.example" + userProfile.getThumbnail());
                menu_image.setImageURI(imageUri);
            }

            // username
            TextView menu_usernameTextView = (TextView) menu_header_layout.findViewById(R.id.nav_header_username);
            menu_usernameTextView.setText(userProfile.getUsuario().getSocialName());

            // email
            TextView menu_emailTextView = (TextView) menu_header_layout.findViewById(R.id.nav_header_email);
            menu_emailTextView.setText(userProfile.getUsuario().getEmail());

            // license
            TextView tv_data_limite = (TextView) menu_header_layout.findViewById(R.id.nav_header_date_license);
            Date data_limite = userProfile.getDataLimiteLicenca();
            if(data_limite != null) {
                String data_limite_licenca = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(data_limite);

                String data_text = this.getString(R.string.menu_date_license) + " " + data_limite_licenca;
                tv_data_limite.setText(data_text);

                // Days left are truncated toward zero by TimeUnit, so 29.9 days become 29 and turn
                // the text red; a date already past gives a negative count and is also red.
                long diff = data_limite.getTime() - (new Date()).getTime();
                long diff_days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                if(diff_days < 30){
                    tv_data_limite.setTextColor(ContextCompat.getColor(this, R.color.md_red_400));
                }
                else{
                    tv_data_limite.setTextColor(ContextCompat.getColor(this, R.color.md_white_1000));
                }
            }
            else {
                // Clearing the text and resetting the colour matters because the header view is
                // reused, so a red date from an earlier refresh would otherwise remain.
                tv_data_limite.setText("");
                tv_data_limite.setTextColor(ContextCompat.getColor(this, R.color.md_white_1000));
            }
        }

        // Runs on every header refresh, so the expiry dialog or snackbar may appear again after a
        // server update or a return from the profile screen.
        showLastDaysIfNeeded(userProfile);
    }

    /**
     * Warns about the license based on whole days between now and the limit date. With a null
     * profile or a null date it does nothing.
     */
    public void showLastDaysIfNeeded(UserProfile userProfile){
        if(userProfile == null) {
            return;
        }
        // license
        Date data_licenca = userProfile.getDataLimiteLicenca();
        if(data_licenca != null) {
            Date today = new Date();
            // Both instants are divided by 86,400,000 ms to get day numbers counted from the epoch
            // in UTC, so a limit earlier today or in the past gives a difference of zero or less.
            long todayday = (int)(today.getTime() / 86400000);
            long datelicenseday = data_licenca.getTime() / 86400000;
            int difference = (int)(datelicenseday - todayday);

            // At zero or fewer days a blocking dialog appears whose only button closes this
            // activity; cancelling by back press or outside touch is switched off on both builder
            // and dialog.
            if(difference <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title_warning)
                        .setMessage(R.string.dialog_msg_license_expired)
                        .setPositiveButton(R.string.dialog_positive_button_default_msg, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CorridaListActivity.this.finish();
                            }
                        }).setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            else if(difference <= 5){
                String msg_licenca_terminando = this.getString(R.string.dialog_msg_license_last_days, difference);
                this.showInfoSnackbar(msg_licenca_terminando);
            }

        }
    }

    /**
     * Verifica data de licenca do usuario
     */
    public void checkUserLicenseInfo(){
        // The server result tells whether the stored license data changed; only true triggers a
        // header redraw, and errors are only logged.
        UserProfileManager.getDateUserLicenseFromServer(this,
        new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if(response){
                    refreshMenuUserInfo();
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                if(error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                }
                error.printStackTrace();
            }
        });
    }

    /**
     * Metodo chamado pela classe MyLocationBaseActivity quando uma intent chegou
     */
    @Override
    protected void onReceiveNotification(Intent intent){
        // A ride notification redirects to the ride screen; any other type is handed to
        // NotificationReceiver to be shown to the user.
        boolean handled = this.checkCorridaNotification(intent);
        if(!handled){
            NotificationReceiver.notifyUser(this, intent);
        }
    }

    /**
     * Verifica se Intent eh do tipo corrida
     * Se for eh redirecionada
     * @return Se a intent pode ser tratada ou nao
     */
    protected boolean checkCorridaNotification(Intent intent) {
        // Returns true only when the "notificacao_tipo" extra equals "corrida"; in that case every
        // extra is copied to the new CorridaActivity intent and this activity finishes.
        if(intent.hasExtra("notificacao_tipo")){
            String tipo_notif = intent.getStringExtra("notificacao_tipo");
            // if notification is a corrida type
            if(tipo_notif.equals("corrida")) {
                Intent notifIntent = new Intent(this, CorridaActivity.class);
                notifIntent.putExtras(intent.getExtras());
                startActivity(notifIntent);
                finish();
                return true;
            }
            else{
                Log.d(">> Notif", "KEY TIPO NAO EH CORRIDA");
            }
        }
        else{
            Log.d(">> Notif", "SEM KEY TIPO");
        }
        return false;
    }

    /**
     * Callback method from {@link CorridaListFragment.Callbacks}
     * indicating that the item with the given JSON was selected.
     */
    @Override
    public void onItemSelected(String json) {
        // Both paths pass the selected item under the same "item_json" key, so the detail fragment
        // and detail activity read one argument name.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_json", json);
            CorridaDetailFragment fragment = new CorridaDetailFragment();
            fragment.setArguments(arguments);
            // replace rather than add keeps a single detail fragment in the container as the
            // selection changes.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.corrida_detail_container, fragment)
                    .commit();
        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item.
            Intent detailIntent = new Intent(this, CorridaDetailActivity.class);
            detailIntent.putExtra("item_json", json);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_emergency, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean retorno = false;

        // The emergency action opens its own screen; any other toolbar item goes to the base
        // class.
        if (id == R.id.action_emergency) {
            Intent emergencyIntent = new Intent(this, EmergencyActivity.class);
            startActivity(emergencyIntent);

            retorno = true;
        }
        else{
            retorno = super.onOptionsItemSelected(item);
        }

        return retorno;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The connectivity check comes first, so while offline every drawer item, logout included,
        // only shows the error; the drawer is closed and true is returned in all cases.
        if(!ConnectionUtils.isOnline(this)){
            showErrorSnackbar("No momento está sem conexão com a internet");
        }
        else if (id == R.id.corridas_realizadas) {
            // Home
        } else if (id == R.id.editar_perfil) {
            Intent profileIntent = new Intent(this, PerfilUsuarioActivity.class);
            startActivityForResult(profileIntent, RESULT_EDITAR_PERFIL);
        } else if (id == R.id.suporte) {
            Intent suporteIntent = new Intent(this, SuporteActivity.class);
            startActivity(suporteIntent);
        } else if(id == R.id.trocar_senha){
            // A fresh dialog and view are built on each selection, replacing the fields the
            // listeners read.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The view and dialog are fields that the listeners read when clicked. Each
            // selection of this item replaces them with a fresh dialog.
            layout = inflater.inflate(R.layout.activity_trocar_senha, null);
            alertBuilder.setView(layout);
            dialog = alertBuilder.create();

            final Button save = (Button) layout.findViewById(R.id.userSavePasswordButton);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText newPassword = (EditText) layout.findViewById(R.id.changePasswordNew);
                    EditText oldPassword = (EditText) layout.findViewById(R.id.changePasswordOld);
                    EditText confirmPassword = (EditText) layout.findViewById(R.id.changePasswordConfirm);

                    // Validation order: any empty field puts the error on the old-password box;
                    // otherwise new and confirmation must match exactly before the server call,
                    // else the error goes on the new-password box.
                    if(oldPassword.getText().toString().isEmpty() || newPassword.getText().toString().isEmpty() || confirmPassword.getText().toString().isEmpty()){
                        oldPassword.setError("Todos os campos devem ser informados");
                        oldPassword.setFocusable(true);
                        oldPassword.requestFocus();
                    } else if(newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                        LoginHmac.changePassword(layout.getContext(), oldPassword.getText().toString(), newPassword.getText().toString(), new UserChangePasswordListener() {
                            @Override
                            public void callbackChangePassword(boolean success, String msg) {
                                // The dialog closes only on success; on failure it stays open with
                                // the server message shown and focus on the new password so the
                                // user can retry.
                                if(success) {
                                    showInfoSnackbar("Senha alterada com sucesso!");
                                    dialog.dismiss();
                                } else {
                                    showErrorSnackbar(msg);
                                    newPassword.requestFocus();
                                }
                            }
                        });
                    } else {
                        newPassword.setError("Senhas informadas não conferem");
                        newPassword.setFocusable(true);
                        newPassword.requestFocus();
                    }

                }
            });

            final Button cancel = (Button) layout.findViewById(R.id.userCancelButton);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Touches outside the dialog are ignored, so it closes through the save or cancel
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (id == R.id.logout) {
            super.actionLogout();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onLogout(boolean success){
        // The base class handles logout first; this activity then also wipes the
        // "funcionarioprefs" preferences, but only when logout succeeded.
        super.onLogout(success);

        if(success) {
            // Limpar dados do usuario
            SharedPreferences sharedPreferences = this.getSharedPreferences("funcionarioprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            // apply writes the cleared preferences in the background and does not report failure.
            editor.apply();

            Log.d(">> Logout OK!", "Logout was successful");
        }
    }

    /**
     * Evento chamado quando posicao do usuario muda. Sobrescreve funcao descrita na classe MyLocationBaseActivity
     */
    @Override
    protected void handleNewLocation(Location location) {
        // The position is sent as "latitude,longitude", for example "-23.5,-46.6", using
        // Location's default double formatting.
        String userGeolocation = location.getLatitude() + "," + location.getLongitude();

        Funcionario.sendLocationToServer(this, userGeolocation, new FuncionarioSendLocationListener() {
            @Override
            public void callbackUpdateLocation(boolean success, String msg) {
                // A failed upload is only logged; nothing is retried or queued, so that position
                // is not resent.
                if(!success) {
                    Log.e("callbackUpdateLocation", "nao foi possivel enviar posicao ao servidor: " + msg);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the profile editor redraws the header; cancelled returns
        // and other request codes change nothing.
        if (resultCode == RESULT_OK) {
            switch(requestCode){
                case RESULT_EDITAR_PERFIL:
                    this.refreshMenuUserInfo();
                    break;
            }
        }
    }

}
