/*
 * Fetches the logged-in user's profile and licence expiry from the server with Volley requests
 * built by HmacJsonRequest, decodes the responses with Gson, and keeps the results in the
 * "userloginprefs" SharedPreferences file. The static getters read back from that same file under
 * the same keys, so a key renamed in one place has to be renamed in all of them. Both server
 * fetches need a "userprofile_id" already written by saveUserProfile; when it is missing they
 * report failure at once and send nothing. Results reach the caller only through listener
 * callbacks, where a null profile or an error response stands for failure.
 */
package com.veltaren.loginhmac.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.R;
import com.veltaren.loginhmac.listeners.UserProfileListener;
import com.veltaren.motolive.base.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {


    /**
     * This overload always sends a signed request.
     */
    public static void getUserProfileFromServer(final Context context, final UserProfileListener listener)
    {
        UserProfileManager.getUserProfileFromServer(context,listener, true);
    }

    /**
     * It reads the stored profile ID, builds a GET request that is either signed or plain, and
     * queues it. The listener is then called once, either from the success or error listener, or
     * directly when the request cannot be sent.
     */
    public static void getUserProfileFromServer(final Context context, final UserProfileListener listener, boolean sendSignature)
    {
        JsonObjectRequest myReq;

        long userProfileId = getUserProfileID(context);
        // A value of -1 means no profile has been saved. In that case the listener gets null
        // straight away on the calling thread and no request is made.
        if (userProfileId == -1)
        {
            listener.callbackUserProfile(null);
            return;
        }

        // The profile ID goes into the path as the last segment, followed by a trailing slash.
        String url = "https://backend.example/api/v1/login_funcionario/" + Long.toString(userProfileId) + "/";

        Log.d(">> VOLLEY URL ENVIO", url);

        RequestQueue requestQueue = MyApplication.getRequestQueue();

        if (sendSignature)
        {
            myReq = HmacJsonRequest.createAuthenticatedGet(context, url, createMyReqSuccessListener(context, listener), createMyReqErrorListener(context,listener) );
        }
        else {
            myReq = HmacJsonRequest.createGet(context, url, createMyReqSuccessListener(context, listener), createMyReqErrorListener(context,listener) );
        }
        // If the factory returns null, the request could not be built. The caller is then told
        // with null instead of being left waiting.
        if (myReq==null)
            listener.callbackUserProfile(null);
        else
            requestQueue.add(myReq);


    }


    /**
     * The success listener accepts two response shapes: a list wrapper holding an "objects" array,
     * or a single profile object. Each parsed profile is also saved to preferences through parse.
     */
    private static Response.Listener<JSONObject> createMyReqSuccessListener(final Context context, final UserProfileListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Log.d("RESPONSE >>> ", response.toString());

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // This pattern has to match the one used in getGsonInstance and
                    // saveUserProfile so that dates read the same everywhere.
                    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    gsonBuilder.registerTypeAdapter(UserProfile.class, new UserProfileJsonSerializer());

                    Gson gson = gsonBuilder.create();


                    JsonElement jelem = gson.fromJson(response.toString(), JsonElement.class);
                    if (jelem == null) {
                        listener.callbackUserProfile(null);
                    } else {

                        JsonObject rootObject = jelem.getAsJsonObject();
                        // For a list response, each element is parsed and saved in order, so the
                        // preferences end up holding the last element. An empty array leaves
                        // userProfile null, and the callback receives null.
                        if (rootObject.has("objects")) {
                            Log.d("RESPONSE >>> ", response.getString("objects"));

                            // META Data currently unused
                            rootObject.getAsJsonObject("meta");

                            JsonArray usuario_array = rootObject.getAsJsonArray("objects");

                            Iterator<JsonElement> iterator = usuario_array.iterator();

                            // Every profile is parsed and saved; the last one is returned
                            UserProfile userProfile = null;
                            while (iterator.hasNext()) {
                                JsonElement json_usuario = iterator.next();
                                userProfile = UserProfileManager.parse(context, json_usuario);
                            }

                            listener.callbackUserProfile(userProfile);
                        } else {
                            // Get user from single login_funcionario
                            UserProfile userProfile = UserProfileManager.parse(context, jelem);
                            listener.callbackUserProfile(userProfile);
                        }
                    }
                } catch (JSONException e) {
                    // PARSE ERROR!
                    Log.d("RESPONSE >>> ", "PARSE ERRRORR!!!");
                    listener.callbackUserProfile(null);
                }
            }
        };
    }

    /**
     * The error listener logs the message when there is one and always reports null, so callers
     * can treat a network error the same as a missing profile.
     */
    private static Response.ErrorListener createMyReqErrorListener(final Context context, final UserProfileListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                }
                listener.callbackUserProfile(null);
            }
        };
    }


    // Get user limit license date
    public static void getDateUserLicenseFromServer(final Context context,
            final Response.Listener<Boolean> successListener, Response.ErrorListener errorListener)
    {
        // Requests the licence expiry date and reports the outcome as a Boolean to
        // successListener. Failures before sending go to errorListener.
        JsonObjectRequest myReq;

        long userProfileId = getUserProfileID(context);
        // With no stored profile, errorListener gets a VolleyError carrying a localized message,
        // on the calling thread.
        if (userProfileId == -1)
        {
            errorListener.onErrorResponse(new VolleyError(context.getString(R.string.login_error_no_user)));
            return;
        }

        // The URL carries no profile ID; the stored ID is only checked locally above.
        String url = "https://backend.example/api/v1/funcionario/licenca/";

        Log.d(">> VOLLEY URL ENVIO", url);

        RequestQueue requestQueue = MyApplication.getRequestQueue();

        // This request is always signed, unlike the profile fetch, which can skip the signature.
        myReq = HmacJsonRequest.createAuthenticatedGet(context, url, createUserLicenseSuccessListener(context, successListener), errorListener );

        if (myReq==null)
            errorListener.onErrorResponse(new VolleyError(context.getString(R.string.request_error_null)));
        else
            requestQueue.add(myReq);

    }

    /**
     * The license success listener writes the server's "data_limite_licenca" text under the same
     * preferences key that saveUserProfile uses. That way getUserProfile and getDataLimiteLicenca
     * parse it later with the same pattern.
     */
    private static Response.Listener<JSONObject> createUserLicenseSuccessListener(final Context context,
                                                                           final Response.Listener<Boolean> successListener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Log.d("RESPONSE >>> ", response.toString());

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    gsonBuilder.create();

                    // org.json's getString throws when the key is absent, and the catch below
                    // turns that into false.
                    String data_limite_licenca = response.getString("data_limite_licenca");

                    if (data_limite_licenca == null || data_limite_licenca.isEmpty()) {
                        // Response is without data_limite_licenca
                        successListener.onResponse(false);
                    }

                    // The server text is stored as it is, so a value in any other format will
                    // later fail to parse and read back as a null date.
                    SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = login_prefs.edit();

                    if (data_limite_licenca != null) {
                        editor.putString("data_limite_licenca", data_limite_licenca);
                    } else {
                        editor.putString("data_limite_licenca", "");
                    }
                    // apply queues the write in the background, so the true below does not wait
                    // for it to reach disk.
                    editor.apply();

                    successListener.onResponse(true);

                } catch (Exception e) {
                    // PARSE ERROR!
                    Log.d("RESPONSE >>> ", "PARSE ERRRORR!!!");
                    successListener.onResponse(false);
                }
            }
        };
    }


    /**
     * Returns null and saves nothing when the text is null or empty. Otherwise it reads the text
     * into a Gson tree, decodes a UserProfile through the registered UserProfileJsonSerializer,
     * and saves it as a side effect.
     */
    public static UserProfile parse(Context context, String json)
    {
        UserProfile userProfile=null;

        if (json!=null && !json.isEmpty())
        {
            Gson gson = getGsonInstance();

            JsonElement json_usuario = gson.fromJson(json, JsonElement.class);
            if (json_usuario!=null)
            {
                userProfile = gson.fromJson(json_usuario, UserProfile.class);
                UserProfileManager.saveUserProfile(context, userProfile);

            }

        }
        return userProfile;
    }

    /**
     * This is the tree form of parse: a JSON null or a null element gives null and writes nothing.
     * Any other element is decoded and saved.
     */
    public static UserProfile parse(Context context, JsonElement json)
    {

        UserProfile userProfile=null;

        if (json!=null && !json.isJsonNull())
        {
            Gson gson = getGsonInstance();

            userProfile = gson.fromJson(json, UserProfile.class);
            UserProfileManager.saveUserProfile(context, userProfile);

        }
        return userProfile;
    }

    /**
     * Writes every profile field through one editor, so the values are applied together. A null
     * profile returns false and leaves the stored values unchanged. The profile must carry a User,
     * and both IDs must be set, because they are read and unboxed into putLong.
     */
    public static boolean saveUserProfile(Context context, UserProfile userProfile)
    {
        boolean result = false;
        if (userProfile!=null)
        {

            SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = login_prefs.edit();


            editor.putLong("user_id", userProfile.getUsuario().getId());
            editor.putLong("userprofile_id", userProfile.getId());
            editor.putString("username", userProfile.getUsuario().getUsername());
            editor.putString("email", userProfile.getUsuario().getEmail());
            editor.putString("first_name", userProfile.getUsuario().getFirstName());
            editor.putString("last_name", userProfile.getUsuario().getLastname());
            editor.putString("resource_uri", userProfile.getUsuario().getResourceUri());
            editor.putString("telefone", userProfile.getTelefone());
            editor.putString("cidade", userProfile.getCidade());
            editor.putString("estado", userProfile.getEstado());
            editor.putString("rg", userProfile.getRg());
            editor.putString("cpf", userProfile.getCpf());
            editor.putString("cnh", userProfile.getCnh());
            editor.putString("renavan", userProfile.getRenavan());
            editor.putString("moto_modelo", userProfile.getModeloMoto());
            editor.putString("moto_placa", userProfile.getPlacaMoto());
            // The key here is "image" rather than "imagem", and getUserProfile and getImagem read
            // the same "image" key.
            editor.putString("image", userProfile.getImagem());
            editor.putString("thumbnail", userProfile.getThumbnail());
            editor.putBoolean("is_active", userProfile.getUsuario().isActive());

            editor.putString("cnh_imagem", userProfile.getCnhImagem());
            editor.putString("renavan_imagem", userProfile.getRenavanImagem());
            editor.putString("alvara_imagem", userProfile.getAlvaraImagem());

            // Save date license limite
            Date data_limite = userProfile.getDataLimiteLicenca();
            // A present date is formatted with the same pattern that getUserProfile parses, so it
            // survives the round trip. A null date is stored as "", which readers treat as "no
            // date".
            if (data_limite != null) {
                // Save date limit licence
                String data_limite_licenca = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(data_limite);
                editor.putString("data_limite_licenca", data_limite_licenca);
            } else {
                editor.putString("data_limite_licenca", "");
            }

            Log.d("#### FIRST NAME: ", String.valueOf(userProfile.getUsuario().getFirstName()));
            Log.d("#### USER EMAIL: ", String.valueOf(userProfile.getUsuario().getEmail()));
            // The method returns true once the writes are queued, not once they are on disk.
            editor.apply();

            result=true;
        }
        return result;
    }

    /**
     * Rebuilds a profile from the preferences alone. It returns null when "user_id" is absent or
     * -1. Otherwise missing strings become "", is_active becomes false and the account ID becomes
     * -1.
     */
    public static UserProfile getUserProfile(Context context)
    {
        UserProfile userProfile=null;
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);

        if (!login_prefs.contains("user_id") || login_prefs.getLong("user_id", -1)==-1)
        {
            return null;
        }

        User user = new User();

        user.setId(login_prefs.getLong("user_id", -1));
        user.setEmail(login_prefs.getString("email", ""));
        user.setFirstName(login_prefs.getString("first_name", ""));
        user.setLastname(login_prefs.getString("last_name", ""));
        user.setUsername(login_prefs.getString("username", ""));
        user.setResourceUri(login_prefs.getString("resource_uri", ""));

        user.setIsActive(login_prefs.getBoolean("is_active", false));


        userProfile = new UserProfile();
        userProfile.setUsuario(user);
        userProfile.setContaID(login_prefs.getLong("conta_id", -1));
        userProfile.setTelefone(login_prefs.getString("telefone", ""));
        userProfile.setCidade(login_prefs.getString("cidade", ""));
        userProfile.setEstado(login_prefs.getString("estado", ""));
        userProfile.setImagem(login_prefs.getString("image", ""));
        userProfile.setThumbnail(login_prefs.getString("thumbnail", ""));

        userProfile.setRg(login_prefs.getString("rg", ""));
        userProfile.setCpf(login_prefs.getString("cpf", ""));
        userProfile.setCnh(login_prefs.getString("cnh", ""));
        userProfile.setRenavan(login_prefs.getString("renavan", ""));

        userProfile.setModeloMoto(login_prefs.getString("moto_modelo", ""));
        userProfile.setPlacaMoto(login_prefs.getString("moto_placa", ""));

        userProfile.setCnhImagem(login_prefs.getString("cnh_imagem", ""));
        userProfile.setRenavanImagem(login_prefs.getString("renavan_imagem", ""));
        userProfile.setAlvaraImagem(login_prefs.getString("alvara_imagem", ""));

        // Get date licence limite
        Date data_limite_licenca = null;
        // An empty string or the text "null" leaves the date null. Text that does not match the
        // pattern throws ParseException, which is logged, and the date stays null.
        try {
            String data = login_prefs.getString("data_limite_licenca", "");
            if (!data.isEmpty() && !data.equals("null"))
                data_limite_licenca = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(data);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        userProfile.setDataLimiteLicenca(data_limite_licenca);

        return userProfile;
    }

    /**
     * Returns -1 when no profile has been saved. Both server fetches use -1 as the "not logged in"
     * test.
     */
    public static long getUserProfileID(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getLong("userprofile_id", -1);
    }

    public static long getUserID(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getLong("user_id", -1);
    }

    /**
     * Returns -1 when no "conta_id" has been stored.
     */
    public static long getContaID(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getLong("conta_id", -1);
    }

    public static String getEmail(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("email", "");
    }

    public static String getFirstName(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("first_name", "");
    }

    public static String getLastName(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("last_name", "");
    }

    public static String getUsername(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("username", "");
    }

    public static String getResourceUri(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("resource_uri", "");
    }

    public static String getTelefone(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("telefone", "");
    }

    public static String getCidade(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("cidade", "");
    }

    public static String getEstado(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("estado", "");
    }

    /**
     * Reads the "image" key that saveUserProfile writes for the profile image.
     */
    public static String getImagem(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("image", "");
    }

    public static String getThumbnail(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getString("thumbnail", "");
    }

    /**
     * Returns null when nothing is stored, because parsing the default "" throws ParseException,
     * which is caught and logged. Text in another format gives null in the same way.
     */
    public static Date getDataLimiteLicenca(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        Date data_limite_licenca = null;
        try {
            data_limite_licenca = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(login_prefs.getString("data_limite_licenca", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data_limite_licenca;
    }

    public static boolean isActive(Context context)
    {
        SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
        return login_prefs.getBoolean("is_active", false);
    }

    /**
     * Returns true once the new flag is queued by apply. Any exception while getting the editor is
     * swallowed, and false is returned.
     */
    public static boolean setActive(Context context, boolean is_active)
    {
        boolean ret=false;
        try {
            SharedPreferences login_prefs = context.getSharedPreferences("userloginprefs",  Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = login_prefs.edit();
            editor.putBoolean("is_active", is_active);
            editor.apply();
            ret=true;
        }
        catch (Exception e)
        {

        }
        return ret;
    }



    /**
     * Builds a new Gson on each call with the shared date pattern. It routes UserProfile decoding
     * through UserProfileJsonSerializer, so parse and the success listener decode profiles the
     * same way.
     */
    private static Gson getGsonInstance()
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gsonBuilder.registerTypeAdapter(UserProfile.class, new UserProfileJsonSerializer() );

        return gsonBuilder.create();
    }
}
