/*
 * Builds every backend JSON request through one factory, create. It chooses the Volley method,
 * turns the parameter map into the JSON body and, for the authenticated variants, signs the
 * request with the username and api_key stored in "userloginprefs". The public create* methods
 * only fix the method name and whether to sign. Headers live in a per-request map that getHeaders
 * hands to Volley, so anything create puts there goes out with the request. Signed factories may
 * return null, and callers must check before queuing.
 */
package com.veltaren.loginhmac.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JSON request to the backend. The authenticated ones carry X-Username, X-Timestamp and
 * X-Signature: hex HMAC-SHA256 with the stored api_key over
 * METHOD\npath?query\ntimestamp\nbody. PATCH goes as POST with X-HTTP-Method-Override.
 */
public class HmacJsonRequest extends JsonObjectRequest {

    /**
     * Filled only by create before the request is queued; it starts empty, so an unsigned GET or
     * POST goes out with no extra headers.
     */
    private final Map<String, String> mHeaders = new HashMap<>();

    private HmacJsonRequest(int method, String url, JSONObject body,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    // An empty answer (e.g. 204 of a DELETE) reaches the listener as null
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Any non-empty body still goes through JsonObjectRequest's own JSON parsing.
        if (response.data == null || response.data.length == 0) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        return super.parseNetworkResponse(response);
    }

    public static HmacJsonRequest createGet(Context context, String url,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return create(context, "GET", url, null, listener, errorListener, false);
    }

    public static HmacJsonRequest createAuthenticatedGet(Context context, String url,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return create(context, "GET", url, null, listener, errorListener, true);
    }

    public static HmacJsonRequest createPost(Context context, String url, HashMap<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return create(context, "POST", url, params, listener, errorListener, false);
    }

    public static HmacJsonRequest createAuthenticatedPost(Context context, String url, HashMap<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return create(context, "POST", url, params, listener, errorListener, true);
    }

    public static HmacJsonRequest createPatch(Context context, String url, HashMap<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return create(context, "PATCH", url, params, listener, errorListener, false);
    }

    public static HmacJsonRequest createAuthenticatedPatch(Context context, String url, HashMap<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return create(context, "PATCH", url, params, listener, errorListener, true);
    }

    public static HmacJsonRequest createAuthenticatedDelete(Context context, String url,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return create(context, "DELETE", url, null, listener, errorListener, true);
    }

    private static HmacJsonRequest create(Context context, String method, String url, HashMap<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean signed) {
        // A null map means no body; the text signed below is body.toString(), the same
        // serialization JsonObjectRequest sends for this object.
        JSONObject body = (params == null) ? null : new JSONObject(params);
        // Volley only ever gets GET, DELETE or POST; PATCH becomes POST here, and the real verb is
        // carried in the override header below.
        int volleyMethod = method.equals("GET") ? Method.GET : method.equals("DELETE") ? Method.DELETE : Method.POST;
        HmacJsonRequest request = new HmacJsonRequest(volleyMethod, url, body, listener, errorListener);
        if (method.equals("PATCH")) {
            request.mHeaders.put("X-HTTP-Method-Override", "PATCH");
        }
        // Signing needs both username and api_key; an empty value for either makes create return
        // null rather than send the request unsigned.
        if (signed) {
            SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs", Context.MODE_PRIVATE);
            String username = login_prefs.getString("username", "");
            String apiKey = login_prefs.getString("api_key", "");
            if (username.isEmpty() || apiKey.isEmpty()) {
                return null;
            }
            try {
                URL parsedUrl = new URL(url);
                // The signed path keeps the query: a URL with path /api/corridas/ and query page=2
                // signs as /api/corridas/?page=2, while scheme, host and port are left out.
                String path = parsedUrl.getPath() + (parsedUrl.getQuery() != null ? "?" + parsedUrl.getQuery() : "");
                // Whole seconds since the epoch, sent as X-Timestamp so the server can rebuild the
                // same message.
                String timestamp = Long.toString(System.currentTimeMillis() / 1000);
                // Four parts joined by newlines, the last one empty for GET and DELETE; method is
                // the logical verb, so a PATCH signs as PATCH even though Volley sends POST.
                String message = method + "\n" + path + "\n" + timestamp + "\n" + (body == null ? "" : body.toString());

                Mac mac = Mac.getInstance("HmacSHA256");
                // The UTF-8 bytes of the stored api_key are the HMAC key.
                mac.init(new SecretKeySpec(apiKey.getBytes("UTF-8"), "HmacSHA256"));
                StringBuilder signature = new StringBuilder();
                // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in
                // all; %02x keeps leading zeros, and a negative byte such as -1 prints as ff.
                for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
                    signature.append(String.format("%02x", b));
                }
                request.mHeaders.put("X-Username", username);
                request.mHeaders.put("X-Timestamp", timestamp);
                request.mHeaders.put("X-Signature", signature.toString());
            } catch (Exception e) {
                // Any failure in URL parsing or signing drops the request, which returns null just
                // as missing credentials do.
                e.printStackTrace();
                return null;
            }
        }
        return request;
    }
}
