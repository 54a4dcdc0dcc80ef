/*
 * Holds process-wide state: a static reference to the Application, a flag telling whether an
 * activity is in the foreground, and a Volley request queue created on first use. Each request
 * added through addToRequestQueue gets a retry policy, by default one attempt of up to 30 seconds.
 */
package com.veltaren.motolive.base;

import android.app.Application;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {
    /**
     * Starts as a plain instance; onCreate replaces it with the instance the framework creates, so
     * calls made after that use the real application context.
     */
    private static MyApplication ourInstance = new MyApplication();
    public static int REQUEST_TIMEOUT_DEFAULT_MILLIS = 30 * 1000;
    /**
     * Zero retries means each request gets a single attempt.
     */
    public static int REQUEST_RETRY_DEFAULT = 0;
    private RequestQueue requestQueue = null;

    public static synchronized MyApplication getInstance() {
        return ourInstance;
    }

    private static boolean activityVisible;

    public static boolean isActivityVisible() { return activityVisible; }
    public static void activityResumed() { activityVisible = true; }
    public static void activityPaused() { activityVisible = false; }

    /**
     * Created on the first call and reused afterwards, so every request shares one queue.
     */
    public static RequestQueue getRequestQueue() {
        if (getInstance().requestQueue == null) {
            getInstance().requestQueue = Volley.newRequestQueue(getInstance().getApplicationContext());
        }

        return getInstance().requestQueue;
    }

    public static <T> void addToRequestQueue(Request<T> req) {
        MyApplication.addToRequestQueue(req,
                MyApplication.REQUEST_TIMEOUT_DEFAULT_MILLIS,
                MyApplication.REQUEST_RETRY_DEFAULT);
    }

    public static <T> void addToRequestQueue(Request<T> req, int timeout_millis, int retry_count) {
        // Overwrites any retry policy already set on the request; with the defaults this gives a
        // 30000 ms timeout and no retry, so the backoff multiplier never comes into play.
        req.setRetryPolicy(new DefaultRetryPolicy(timeout_millis, retry_count,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ourInstance = this;
    }
}
