/*
 * Entry activity. If UserProfileManager already holds a profile, it forwards at once to the ride
 * list or, for an inactive user, to the waiting screen; otherwise it shows an email and password
 * form. A login goes through LoginHmac, whose callbacks hide the progress view and then either
 * show the error in a snackbar or start RegistrationIntentService and run the same forwarding
 * again. Signup happens in UsuarioActivity, and a successful result from it takes the same
 * post-login path.
 */
package com.veltaren.motolive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.activities.UsuarioActivity;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.UsuarioInativoActivity;
import com.veltaren.notificacao.gcm.RegistrationIntentService;
import com.veltaren.utils.SnackbarCreator;

/**
 * Launcher: opens the rides of a stored driver, or shows the login form.
 */
public class MainActivity extends AppCompatActivity implements LoginHmacListener {

    /**
     * Request code matched in onActivityResult to recognise the answer from UsuarioActivity.
     */
    private static final int REQUEST_SIGNUP = 1;

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // openUserHome has already started the next screen and called finish, so the layout is
        // never inflated and the view fields stay null.
        if (openUserHome()) {
            return;
        }
        setContentView(R.layout.activity_main);

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mProgressView = findViewById(R.id.login_progress);

        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, UsuarioActivity.class), REQUEST_SIGNUP);
            }
        });
    }

    /**
     * Opens the ride list for an active driver, the waiting screen for an inactive one, passing on
     * the extras this activity got (a ride push). False when no profile is stored.
     */
    private boolean openUserHome() {
        UserProfile userProfile = UserProfileManager.getUserProfile(this);
        if (userProfile == null) {
            return false;
        }
        Intent intent = new Intent(this, userProfile.getUsuario().isActive() ?
                CorridaListActivity.class : UsuarioInativoActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // finish removes this activity, so Back from the next screen does not return to the login
        // form.
        finish();
        return true;
    }

    private void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        View focusView = null;
        // Password is checked before email, so when both are empty the email field gets the focus
        // because it is assigned last.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // The progress view stays visible until one of the two LoginHmac callbacks hides it.
            mProgressView.setVisibility(View.VISIBLE);
            LoginHmac.login(this, email, password, this);
        }
    }

    private void onLoggedIn() {
        startService(new Intent(this, RegistrationIntentService.class));
        // openUserHome reads the stored profile again rather than using the one passed to the
        // callback; if nothing is stored it returns false and the form stays on screen.
        openUserHome();
    }

    @Override
    public void callbackLoginHmac(UserProfile userProfile) {
        mProgressView.setVisibility(View.GONE);
        onLoggedIn();
    }

    @Override
    public void callbackErrorLoginHmac(int error_code, String error_msg) {
        mProgressView.setVisibility(View.GONE);
        // The message is whatever LoginHmac took from the server's error body or from the Volley
        // error.
        SnackbarCreator.createErrorSnackbar(this, findViewById(R.id.root_layout_activity), error_msg).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UsuarioActivity answers RESULT_OK with "login" after a signup, whose profile is stored
        if (requestCode == REQUEST_SIGNUP && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("login", false)) {
            onLoggedIn();
        }
    }
}
