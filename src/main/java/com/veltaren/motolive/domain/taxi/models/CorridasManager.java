/*
 * Loads one page of rides from the server, filtered either by the logged-in pilot's user ID or by
 * the passenger's account ID, or by following a next-page path from an earlier response. Each
 * request is built as an authenticated GET and queued on the application's request queue. The
 * shared success listener reads the paging link and the ride objects and hands them to
 * CorridasListener.callbackCorridasList together. Every failure path calls the same callback with
 * a null list and an empty next-page string.
 */
package com.veltaren.motolive.domain.taxi.models;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.domain.taxi.listeners.CorridasListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CorridasManager {

    /**
     * The filters are appended directly after SERVER_CORRIDAS_URL. For example, pilot user ID 42
     * gives the base URL followed by ?piloto__id=42.
     */
    public static final String SERVER_CORRIDAS_URL = "https://rides.example/api/v1/corrida/";
    public static final String SERVER_CORRIDAS_PILOTO_FILTER =  "?piloto__id=";
    public static final String SERVER_CORRIDAS_CONTA_FILTER =  "?conta__id=";

    // Metodo principal para conectar com o servidor
    public static void getMinhasCorridasPilotoFromServer(Context context, CorridasListener listener) {
        // An empty page path means the first page, which is built from the ID filter.
        getMinhasCorridasPilotoFromServer(context, listener, "");
    }

    public static void getMinhasCorridasPilotoFromServer(Context context, CorridasListener listener, String pagina_url) {

        long   userID = UserProfileManager.getUserID(context);
        // A stored ID of -1 ends the call at once with a null list, and no request is sent.
        if (userID == -1) {
            listener.callbackCorridasList(null, "");
        } else {
            String url = "";

            if (pagina_url.isEmpty()) {
                url = SERVER_CORRIDAS_URL + SERVER_CORRIDAS_PILOTO_FILTER + Long.toString(userID);
            } else {
                // pagina_url is a server-relative path such as the meta.next value from a previous
                // response, so only the host prefix is added.
                url = "https://rides.example" + pagina_url;
            }

            Log.d(">> VOLLEY URL ENVIO", url);
            JsonObjectRequest my_json_req =
                    HmacJsonRequest.createAuthenticatedGet(
                            context,
                            url,
                            CorridasManager.createMyReqSuccessListener(context, listener),
                            CorridasManager.createMyReqErrorListener(context, listener)
                    );

            // When no authenticated request can be built, the listener gets a null list right away
            // instead of waiting for a response that will never come.
            if (my_json_req == null) {
                listener.callbackCorridasList(null, "");
            } else {
                // Access the RequestQueue through your singleton class.
                MyApplication.addToRequestQueue(my_json_req);
            }
        }
    }

    public static void getMinhasCorridasPassageiroFromServer(Context context, CorridasListener listener) {
        getMinhasCorridasPassageiroFromServer(context, listener, "");
    }

    public static void getMinhasCorridasPassageiroFromServer(Context context, CorridasListener listener, String pagina_url) {

        long   contaID = UserProfileManager.getContaID(context);
        if (contaID == -1) {
            listener.callbackCorridasList(null, "");
        } else {
            String url = "";

            if (pagina_url.isEmpty()) {
                url = SERVER_CORRIDAS_URL + SERVER_CORRIDAS_CONTA_FILTER + Long.toString(contaID);
            } else {
                url = "https://rides.example" + pagina_url;
            }

            Log.d(">> VOLLEY URL ENVIO", url);
            JsonObjectRequest my_json_req =
                    HmacJsonRequest.createAuthenticatedGet(
                            context,
                            url,
                            CorridasManager.createMyReqSuccessListener(context, listener),
                            CorridasManager.createMyReqErrorListener(context, listener)
                    );

            if (my_json_req == null) {
                listener.callbackCorridasList(null, "");
            } else {
                // Access the RequestQueue through your singleton class.
                MyApplication.addToRequestQueue(my_json_req);
            }
        }
    }


    private static Response.Listener<JSONObject> createMyReqSuccessListener(final Context context, final CorridasListener listener) {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Besides logging, getString throws JSONException when "objects" is absent,
                    // which lands in the catch below and reports a null list.
                    Log.d("RESPONSE >>> ", response.getString("objects"));

                    Gson gson = getGsonInstance();

                    // The org.json response is serialized back to text and parsed again with Gson,
                    // so the rest of the method works on Gson's JSON tree.
                    JsonElement jelem = gson.fromJson(response.toString(), JsonElement.class);
                    if (jelem == null) {
                        listener.callbackCorridasList(null, "");
                    } else {
                        // Meta (informacoes paginacao)
                        JsonObject rootObject = jelem.getAsJsonObject();
                        // A JSON null in meta.next becomes an empty string, which callers receive
                        // as the sign that no further page exists.
                        JsonElement cabecalho_item = rootObject.getAsJsonObject("meta").get("next");
                        String next_page_uri = "";
                        if (!cabecalho_item.isJsonNull()) {
                            next_page_uri = cabecalho_item.getAsString();
                        }

                        // Objects
                        JsonArray corridas_array = rootObject.getAsJsonArray("objects");
                        // Each array element is turned back into text and parsed into a Corrida,
                        // keeping the server's order.
                        Iterator it = corridas_array.iterator();
                        ArrayList<Corrida> corridas = new ArrayList();
                        while (it.hasNext()) {
                            JsonElement json = (JsonElement) it.next();
                            Corrida corrida = Corrida.parse(json.toString());
                            Log.d("RESPONSE CORRIDA >>", corrida.toJson());

                            corridas.add(corrida);
                        }

                        // The list and the next-page path always arrive together, so a caller can
                        // pass that path back into the three-argument overload to load the
                        // following page.
                        listener.callbackCorridasList(corridas, next_page_uri);
                    }

                } catch (JSONException e) {
                    Log.d("RESPONSE >>> ", "PARSE ERRRORR!!!");
                    listener.callbackCorridasList(null, "");
                }
            }
        };
    }

    private static Response.ErrorListener createMyReqErrorListener(final Context context, final CorridasListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The message is logged only when present, but the listener is still told about
                // the failure in every case.
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                }

                listener.callbackCorridasList(null, "");
            }
        };
    }

    private static Gson getGsonInstance() {
        // A new Gson is built on each call, set to the date pattern the server uses for
        // timestamps.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        return gsonBuilder.create();
    }
}
