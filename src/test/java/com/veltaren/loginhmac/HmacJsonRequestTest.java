/*
 * Robolectric tests of `HmacJsonRequest` against the test server. They cover the X-Username,
 * X-Timestamp and X-Signature headers and check the signature against an HMAC the test computes on
 * its own. Other cases are a changed api key answered with 401, PATCH sent as POST with an
 * override header, and what happens without a session. The last two tests cover fetching a profile
 * with null user fields on a device-like `Log`, and a round trip of `UserProfileJsonSerializer`.
 * Volley delivers answers to the listeners `ok` and `erro`, which both write `resposta`, and
 * `enviar` waits until it is set.
 */
package com.veltaren.loginhmac;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileJsonSerializer;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacJsonRequestTest extends AppTestBase {
    /**
     * Marks a success whose body was null, because a null in `resposta` means that no answer has
     * come yet.
     */
    private static final Object NULO = new Object();
    private final AtomicReference<Object> resposta = new AtomicReference<>();
    private final Response.Listener<JSONObject> ok = r -> resposta.set(r == null ? NULO : r);
    /**
     * An error stores the `VolleyError` itself, so callers tell outcomes apart by type.
     */
    private final Response.ErrorListener erro = resposta::set;

    private Object enviar(HmacJsonRequest request) {
        // Clears the last answer first, or the wait would end at once on an earlier one.
        resposta.set(null);
        Volley.newRequestQueue(app).add(request);
        waitFor(() -> resposta.get() != null);
        return resposta.get();
    }

    private SharedPreferences sessao() {
        return app.getSharedPreferences("userloginprefs", Context.MODE_PRIVATE);
    }

    /** The contract's signature: hex HMAC-SHA256 with the stored api_key over METHOD\npath?query\ntimestamp\nbody. */
    private String assinatura(String metodo, String caminho, Request<?> r) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // Reads the same session key the request is signed with, defaulting to an empty key.
        mac.init(new SecretKeySpec(sessao().getString("api_key", "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // A request without a body signs an empty string, so the text ends with the newline after
        // the timestamp.
        String corpo = r.getBody() == null ? "" : new String(r.getBody(), StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        // Each MAC byte becomes two lowercase hex digits.
        for (byte b : mac.doFinal((metodo + "\n" + caminho + "\n" + r.getHeaders().get("X-Timestamp") + "\n" + corpo)
                .getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void signedRequestsCarryTheHmacAndAWrongKeyIsRefused() throws Exception {
        login(ATIVO, ATIVO_SENHA);
        // Login stored the server's api key for this rider in the session preferences.
        assertEquals(server.piloto(ATIVO).apiKey, sessao().getString("api_key", ""));
        HmacJsonRequest get = HmacJsonRequest.createAuthenticatedGet(app,
                "https://ride-api.example/api/v1/corrida/?piloto__id=2&limit=1", ok, erro);
        Map<String, String> h = get.getHeaders();
        assertEquals(ATIVO, h.get("X-Username"));
        // The timestamp is in seconds and must be within 5 s of now.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(h.get("X-Timestamp")), 5);
        // The signed path keeps the query string but drops the scheme and host.
        assertEquals(assinatura("GET", "/api/v1/corrida/?piloto__id=2&limit=1", get), h.get("X-Signature"));
        assertEquals(1, ((JSONObject) enviar(get)).getJSONArray("objects").length());

        // With the stored key changed, the next request is signed wrongly, so it reaches `erro` as
        // a `VolleyError` carrying the 401 response.
        sessao().edit().putString("api_key", "outra-chave").apply();
        Object recusa = enviar(HmacJsonRequest.createAuthenticatedGet(app, "https://ride-api.example/api/v1/corrida/?piloto__id=2", ok, erro));
        assertEquals(401, ((VolleyError) recusa).networkResponse.statusCode);
    }

    @Test
    public void patchTravelsAsPostWithTheOverrideAndIsSignedAsPatch() throws Exception {
        login(ATIVO, ATIVO_SENHA);
        HashMap<String, String> corpo = new HashMap<>();
        corpo.put("situacao", "N");
        HmacJsonRequest patch = HmacJsonRequest.createAuthenticatedPatch(app, "https://ride-api.example/api/v1/funcionario/2/", corpo, ok, erro);
        // The request is sent as POST with the override header, but signed with PATCH as its
        // method.
        assertEquals(Request.Method.POST, patch.getMethod());
        assertEquals("PATCH", patch.getHeaders().get("X-HTTP-Method-Override"));
        assertEquals(assinatura("PATCH", "/api/v1/funcionario/2/", patch), patch.getHeaders().get("X-Signature"));
        assertTrue(enviar(patch) instanceof JSONObject);
        // The server applied the change, so it took the override as a PATCH.
        assertEquals("N", server.piloto(ATIVO).situacao);
    }

    @Test
    public void noSessionGivesNoSignedRequestAndAnEmptyAnswerArrivesAsNull() {
        String url = "https://api-server.example/gcm/v2/aparelhos/7/";
        // Without a session no authenticated request is built, and the plain GET has no signature
        // header.
        assertNull(HmacJsonRequest.createAuthenticatedDelete(app, url, ok, erro));
        assertNull(HmacJsonRequest.createGet(app, url, ok, erro).getHeaders().get("X-Signature"));

        login(ATIVO, ATIVO_SENHA);
        // Registers device 7 so the DELETE has something to remove.
        server.aparelhos.put(7L, new JsonObject());
        // An empty response body reaches the success listener as null, recorded as `NULO`.
        assertSame(NULO, enviar(HmacJsonRequest.createAuthenticatedDelete(app, url, ok, erro)));
        assertTrue(server.aparelhos.isEmpty());
    }

    /** Android's Log, unlike Robolectric's, refuses a null message. */
    @Implements(Log.class)
    public static class DeviceLog extends ShadowLog {
        @Implementation
        protected static int d(String tag, String msg) {
            // The profile fetch must not log a null value, such as the missing first name or
            // email, through `Log.d`.
            if (msg == null) throw new NullPointerException("println needs a message");
            return ShadowLog.d(tag, msg);
        }
    }

    @Test
    @Config(shadows = DeviceLog.class)
    public void fetchedProfileWithoutFirstNameOrEmailIsStoredAndHandedOn() {
        login(ATIVO, ATIVO_SENHA);
        server.piloto(ATIVO).user().add("first_name", JsonNull.INSTANCE);
        server.piloto(ATIVO).user().add("email", JsonNull.INSTANCE);
        server.piloto(ATIVO).profile.addProperty("cidade", "Sorocaba");
        // Any value passed to the callback ends the wait below.
        UserProfileManager.getUserProfileFromServer(app, resposta::set);
        waitFor(() -> resposta.get() != null);
        // The profile was stored even though the user had null fields.
        assertEquals("Sorocaba", UserProfileManager.getCidade(app));
    }

    @Test
    public void userProfileSerializerRoundTripsTheNestedUser() {
        // The date pattern has to match the server's `data_limite_licenca` text for that field to
        // round-trip unchanged.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .registerTypeAdapter(UserProfile.class, new UserProfileJsonSerializer()).create();
        JsonObject json = server.piloto(INATIVO).profile;
        UserProfile perfil = gson.fromJson(json, UserProfile.class);
        assertEquals(12L, (long) perfil.getId());
        assertEquals(3L, (long) perfil.getUsuario().getId());
        assertEquals("Marcos Prado", perfil.getUsuario().getSocialName());
        assertFalse(perfil.getUsuario().isActive());
        assertNotNull(perfil.getDataLimiteLicenca());

        JsonObject volta = gson.toJsonTree(perfil).getAsJsonObject();
        // The serializer writes the nested user under `user` with the server's fields, and no key
        // `mUser` appears.
        assertEquals(json.getAsJsonObject("user"), volta.getAsJsonObject("user"));
        assertFalse(volta.has("mUser"));
        assertEquals(json.get("data_limite_licenca"), volta.get("data_limite_licenca"));
        assertEquals(perfil.getUsuario().getUsername(), gson.fromJson(volta, UserProfile.class).getUsuario().getUsername());
    }
}
