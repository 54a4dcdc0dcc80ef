/*
 * Static entry points for the account calls. Each one builds an HmacJsonRequest, queues it on the
 * application's shared Volley queue and answers later through a listener. Login and signup share
 * one success handler, which turns the reply into a UserProfile through UserProfileManager, saves
 * the returned api_key and only then calls back, so the listener already finds the session stored.
 * Change password is the one call here that needs a signed request. Logout only clears local state
 * and does not contact the server.
 */
package com.veltaren.loginhmac;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veltaren.loginhmac.forms.FormSignupUserProfile;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.listeners.UserChangePasswordListener;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.loginhmac.urls.UrlsLoginHmac;
import com.veltaren.motolive.base.MyApplication;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Login, signup, logout and password change. The session (profile and api_key) is kept in
 * "userloginprefs".
 */
public class LoginHmac {

    /**
     * Plain unsigned POST: the credentials travel in the JSON body as "username" and "password",
     * and since no signing is done the factory cannot return null here.
     */
    public static void login(Context context, String email, String password, LoginHmacListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", email);
        params.put("password", password);
        MyApplication.getRequestQueue().add(HmacJsonRequest.createPost(context, UrlsLoginHmac.LOGIN_URL, params,
                createLoginSuccessListener(context, listener), createLoginErrorListener(listener)));
    }

    public static void signup(Context context, FormSignupUserProfile form, LoginHmacListener listener) {
        // toPostParams returns a copy of the form's map, so later edits to the form don't reach
        // this request.
        JsonObjectRequest myReq = HmacJsonRequest.createPost(context, UrlsLoginHmac.SIGNUP_URL, form.toPostParams(),
                createLoginSuccessListener(context, listener), createLoginErrorListener(listener));
        // photos make the body large; a resent signup would find its own e-mail taken
        myReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        MyApplication.getRequestQueue().add(myReq);
    }

    public static void logout(Context context) {
        // Removes every key in "userloginprefs", profile and api_key alike; after this, signed
        // requests built by HmacJsonRequest come back null until the next login stores credentials
        // again.
        context.getSharedPreferences("userloginprefs", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void changePassword(Context context, String oldPassword, String newPassword,
                                      final UserChangePasswordListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put(UserProfile.POST_FIELD_OLD_PASSWORD, oldPassword);
        params.put(UserProfile.POST_FIELD_NEW_PASSWORD, newPassword);
        // Signed request; the factory returns null when no username or api_key is stored or when
        // signing throws, and that case is handled below instead of being queued.
        JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(context, UrlsLoginHmac.CHANGE_PASSWORD_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.callbackChangePassword(true, "");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.callbackChangePassword(false, getErrorMessage(error));
                    }
                });
        // The failure is reported synchronously, before changePassword returns, so the listener
        // may run before the caller's next line.
        if (myReq == null) {
            listener.callbackChangePassword(false, context.getString(R.string.login_error_no_user));
        } else {
            MyApplication.getRequestQueue().add(myReq);
        }
    }

    private static Response.Listener<JSONObject> createLoginSuccessListener(final Context context, final LoginHmacListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("LOGIN HMAC RESPONSE", response.toString());
                UserProfile userProfile = UserProfileManager.parse(context, response.toString());
                // apply updates the in-memory preferences at once and writes to disk later, so
                // signed requests built right after the callback already see the key; a reply
                // without api_key stores an empty string, which HmacJsonRequest treats as no
                // credentials.
                context.getSharedPreferences("userloginprefs", Context.MODE_PRIVATE).edit()
                        .putString("api_key", response.optString("api_key")).apply();
                listener.callbackLoginHmac(userProfile);
            }
        };
    }

    private static Response.ErrorListener createLoginErrorListener(final LoginHmacListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // -1 stands for no HTTP answer at all, such as a timeout or a missing connection,
                // because Volley then leaves networkResponse null.
                int error_code = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                listener.callbackErrorLoginHmac(error_code, getErrorMessage(error));
            }
        };
    }

    // The server's {"error": text}, else Volley's own message
    private static String getErrorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            // A body that is not JSON, or has no "error" key, is returned as raw UTF-8 text, e.g.
            // a whole HTML error page; with no response at all, toString() stands in when Volley's
            // message is null.
            String body = new String(error.networkResponse.data, Charset.forName("UTF-8"));
            try {
                return new JSONObject(body).getString("error");
            } catch (Exception e) {
                return body;
            }
        }
        return (error.getMessage() != null) ? error.getMessage() : error.toString();
    }
}
