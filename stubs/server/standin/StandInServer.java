// Stand-in for the app's backend (REST API under /api/v1/, push device registry, uploaded media), Google's
// directions server and an SNTP server, run in-process by tests and local runs; state kept in memory.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

/**
 * Serves the app's REST API, device registry, uploaded media and a directions route from one
 * in-memory state, over HTTP and HTTPS on the loopback address, with an SNTP thread beside them.
 * start() binds the servers once per JVM and points them at the calling class loader's instance.
 * reset() reloads drivers, passenger contas and past rides from the data file. Driver calls are
 * checked by an HMAC-SHA256 of method, path with query, timestamp and body, keyed by the driver's
 * api key. novaCorrida, cancelarPeloCliente and ativar change state directly and return the push a
 * driver would get.
 */
public class StandInServer {
    public static final String DATA_FILE = "stubs/server/accounts.json";
    public static final long EXPIRACAO_MS = 60_000;
    public static final int LIMITE_PADRAO = 5;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] CAMPOS = {"telefone", "cidade", "estado", "rg", "cpf", "cnh", "renavan", "moto_modelo", "moto_placa"};
    private static final String[] IMAGENS = {"imagem", "cnh_imagem", "renavan_imagem", "alvara_imagem"};
    private static final String[] PEDIDO = {"origem_geolocation", "origem_address", "origem_cidade", "descricao", "descricao_destino"};

    /** A driver: profile in the contract's shape (user.is_active included) and what the server keeps beside it. */
    public static class Piloto {
        public JsonObject profile;
        public String senha, apiKey, geolocation, situacao;
        public JsonObject user() { return profile.getAsJsonObject("user"); }
        public long userId() { return user().get("id").getAsLong(); }
        public boolean ativo() { return user().get("is_active").getAsBoolean(); }
    }

    /** A ride: the corrida as sent, its driver's user id, the request's expiry (epoch ms), task id and refusals. */
    public static class Corrida {
        public JsonObject corrida;
        public Long piloto;
        public long expira;
        public String idTask = "";
        public final Set<Long> recusas = new HashSet<>();
        public String situacao() { return corrida.get("situacao").getAsString(); }
        public void situacao(String s) { corrida.addProperty("situacao", s); }
    }

    public final Map<String, Piloto> pilotos = new LinkedHashMap<>();  // by username
    public final Map<Long, JsonObject> contas = new LinkedHashMap<>(); // passengers, by conta id
    public final Map<Long, Corrida> corridas = new TreeMap<>();
    public final List<JsonObject> avaliacoes = new ArrayList<>(), emergencias = new ArrayList<>();
    public final Map<Long, JsonObject> aparelhos = new LinkedHashMap<>();
    public final Map<String, byte[]> media = new HashMap<>();          // by path "/media/..."
    public final List<String> emClaro = new ArrayList<>();             // requests that came over plain http
    private long seq;
    private final HttpHandler handler = this::handle;
    private static StandInServer instance;

    /**
     * Binds the listeners once per JVM and returns this class loader's instance. Each Robolectric sandbox loads its
     * own copy of this class, so the servers are kept in the system properties and the handler is switched to the
     * instance of the class loader that called last.
     */
    public static synchronized StandInServer start() {
        if (instance == null) (instance = new StandInServer()).reset();
        Properties props = System.getProperties();
        synchronized (props) {
            HttpServer[] servers = (HttpServer[]) props.get("standin.servers");
            if (servers == null) props.put("standin.servers", servers = bind());
            if (props.get("standin.handler") != instance.handler) {
                for (HttpServer s : servers) {
                    try {
                        s.removeContext("/");
                    } catch (IllegalArgumentException none) {
                    }
                    s.createContext("/", instance.handler);
                }
                props.put("standin.handler", instance.handler);
            }
        }
        return instance;
    }

    private static HttpServer[] bind() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = Files.newInputStream(Paths.get("stubs/server.jks"))) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // JSSE's first engine reads its EC groups from the top provider; under Robolectric that is Conscrypt, which fails
            java.security.Provider top = java.security.Security.getProviders()[0];
            if (!"SUN".equals(top.getName())) {
                java.security.Security.removeProvider(top.getName());
                try { ssl.createSSLEngine(); } finally { java.security.Security.insertProviderAt(top, 1); }
            }
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            // each exchange on its own thread, so a slow client holds up no other request
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(pool);
            https.setExecutor(pool);
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
            // a thread inherits daemon status: the servers' dispatcher threads are made from a daemon thread
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            Thread sntp = new Thread(() -> Sntp.serve(udp), "standin-sntp");
            sntp.setDaemon(true);
            sntp.start();
            return new HttpServer[]{http, https};
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server can't start", e);
        }
    }

    /** Back to the data file: drivers (new api keys), passengers' contas and past rides; the rest emptied. */
    public synchronized void reset() {
        JsonObject d;
        try {
            d = JsonParser.parseString(Files.readString(Paths.get(DATA_FILE))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pilotos.clear(); contas.clear(); corridas.clear(); avaliacoes.clear(); emergencias.clear(); aparelhos.clear(); media.clear(); emClaro.clear();
        seq = 100;
        for (JsonElement e : d.getAsJsonArray("funcionarios")) {
            JsonObject f = e.getAsJsonObject();
            Piloto p = new Piloto();
            p.profile = f.getAsJsonObject("profile").deepCopy();
            p.senha = str(f, "password");
            p.geolocation = str(f, "geolocation");
            p.situacao = str(f, "situacao");
            p.apiKey = UUID.randomUUID().toString().replace("-", "");
            pilotos.put(p.user().get("username").getAsString(), p);
        }
        for (JsonElement e : d.getAsJsonArray("contas")) contas.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject().deepCopy());
        for (JsonElement e : d.getAsJsonArray("corridas")) {
            Corrida c = new Corrida();
            c.corrida = e.getAsJsonObject().deepCopy();
            c.piloto = idDe(str(c.corrida, "piloto")) < 0 ? null : idDe(str(c.corrida, "piloto"));
            c.corrida.remove("piloto");
            c.corrida.add("conta", contas.get(c.corrida.get("conta").getAsLong()).deepCopy());
            corridas.put(c.corrida.get("id").getAsLong(), c);
        }
    }

    public synchronized Piloto piloto(String username) { return pilotos.get(username); }

    public synchronized Piloto pilotoPorId(long userId) {
        for (Piloto p : pilotos.values()) if (p.userId() == userId) return p;
        return null;
    }

    /** The passenger's request (POST corrida/): a new `solicitada` ride, answered with `push`, the message the driver gets. */
    public synchronized JsonObject novaCorrida(JsonObject pedido) {
        JsonObject conta = contas.get(idDe(str(pedido, "conta")));
        if (conta == null) throw erro(400, "Conta inválida.");
        double[] origem = Direcoes.ponto(str(pedido, "origem_geolocation"));
        long agora = System.currentTimeMillis();
        Corrida c = new Corrida();
        c.corrida = obj("id", ++seq, "conta", conta.deepCopy(), "data_de_cadastro", utc(agora), "situacao", "solicitada");
        for (String k : PEDIDO) c.corrida.addProperty(k, str(pedido, k) == null ? "" : str(pedido, k));
        c.idTask = UUID.randomUUID().toString();
        c.expira = agora + EXPIRACAO_MS;
        corridas.put(seq, c);
        double perto = -1; // to the nearest free active driver, the one the push goes to
        for (Piloto p : pilotos.values()) {
            if (!p.ativo() || "N".equals(p.situacao) || p.geolocation == null) continue;
            double m = Direcoes.metros(Direcoes.ponto(p.geolocation), origem);
            if (perto < 0 || m < perto) perto = m;
        }
        JsonObject extras = obj("id_task", c.idTask, "horario_de_inicio_da_notificacao", utc(agora),
                "horario_de_expiracao_da_notificacao", utc(c.expira),
                "distancia_inicial", perto < 0 ? "" : String.format(Locale.US, "%.1f km", perto / 1000));
        JsonObject r = c.corrida.deepCopy();
        r.add("push", push("corrida", "Nova corrida", "Nova solicitação de corrida", c.corrida.deepCopy(), extras));
        return r;
    }

    /** A request of the data file's first passenger. */
    public JsonObject novaCorrida() {
        return novaCorrida(obj("conta", contas.keySet().iterator().next(), "origem_geolocation", "-23.5613,-46.6565",
                "origem_address", "Av. Paulista, 1578", "origem_cidade", "São Paulo", "descricao", "Em frente ao museu",
                "descricao_destino", "Rua Augusta, 900"));
    }

    /** The passenger cancels: the ride becomes `uscancelada`; returns the push message the driver gets. */
    public synchronized JsonObject cancelarPeloCliente(long corridaId) {
        Corrida c = corridas.get(corridaId);
        c.situacao("uscancelada");
        return push("corrida_uscancelada", "Corrida cancelada", "O cliente cancelou a corrida", c.corrida.deepCopy(), obj("id_task", c.idTask));
    }

    /** The back office (de)activates a driver: {username, is_active, push}, push being the message the driver gets. */
    public synchronized JsonObject ativar(String username, boolean ativo) {
        Piloto p = pilotos.get(username);
        if (p == null) throw erro(404, "Usuário não encontrado.");
        p.user().addProperty("is_active", ativo);
        return obj("username", username, "is_active", ativo, "push", ativo
                ? push("usuario_ativado", "Cadastro aprovado", "Seu cadastro foi aprovado.", null, null)
                : push("usuario_inativo", "Acesso desativado", "Seu acesso foi desativado.", null, null));
    }

    private static JsonObject push(String type, String title, String msg, JsonObject object, JsonObject extras) {
        JsonObject n = obj("type", type, "title", title, "msg", msg);
        if (object != null) n.add("object", object);
        if (extras != null) n.add("extras", extras);
        return n;
    }

    // ---- HTTP ----

    /** An answer, thrown to cut a route short; body a JsonElement, a String, bytes or null (none). */
    static final class Answer extends RuntimeException {
        final int code;
        final transient Object body;
        final String type;

        Answer(int code, Object body, String type) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private record Req(Headers headers, String method, String pathQuery, String body) {}

    private static Answer ok(int code, JsonElement body) { return new Answer(code, body, JSON); }

    private static Answer erro(int code, String msg) { return ok(code, obj("error", msg)); }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            URI uri = ex.getRequestURI();
            Req rq = new Req(ex.getRequestHeaders(), override != null ? override.toUpperCase(Locale.ROOT) : ex.getRequestMethod(),
                    uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (!(ex instanceof HttpsExchange)) emClaro.add(rq.method() + " " + rq.pathQuery());
                a = route(uri, rq);
            }
        } catch (Answer e) {
            a = e;
        } catch (IllegalArgumentException e) { // bad input: numbers, coordinates
            a = erro(400, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            a = erro(500, String.valueOf(e));
        }
        byte[] out = a.body == null ? null : a.body instanceof byte[] ? (byte[]) a.body : a.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.code, out == null ? -1 : out.length);
        if (out != null) try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private Answer route(URI uri, Req rq) {
        String path = uri.getRawPath(), r = rq.method() + " " + (path.startsWith("/api/v1/") ? path.substring(8) : path);
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) for (String kv : uri.getRawQuery().split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        JsonObject b;
        try {
            b = rq.body().isBlank() ? new JsonObject() : JsonParser.parseString(rq.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw erro(400, "JSON inválido.");
        }
        Piloto p;
        switch (r) {
            case "POST login_funcionario/":
                p = pilotos.get(String.valueOf(str(b, "username")));
                if (p == null || !p.senha.equals(str(b, "password"))) throw erro(401, "Usuário ou senha inválidos.");
                return ok(200, comChave(p));
            case "POST cadastro_funcionario/":
                return cadastro(b);
            case "POST user/change_password/":
                p = assinante(rq, true);
                if (!p.senha.equals(str(b, "old_password"))) throw erro(400, "Senha atual incorreta.");
                if (vazio(str(b, "new_password"))) throw erro(400, "Nova senha não informada.");
                p.senha = str(b, "new_password");
                return ok(200, obj("success", true));
            case "GET funcionario/licenca/":
                assinante(rq, true);
                throw erro(403, "Licença não concedida.");
            case "GET corrida/":
                assinante(rq, true);
                return historico(q);
            case "POST corrida/":
                return ok(201, novaCorrida(b));
            case "POST corrida/aceitarcorrida/", "POST corrida/rejeitarcorrida/", "POST corrida/mtfinalizarcorrida/", "POST corrida/mtcancelarcorrida/":
                return acao(r.substring(13, r.length() - 1), assinante(rq, true), b);
            case "POST avaliacao/":
                assinante(rq, true);
                if (!corridas.containsKey(idDe(str(b, "corrida")))) throw erro(400, "Corrida inválida.");
                if (!String.valueOf(str(b, "nota")).matches("[0-5]")) throw erro(400, "Nota inválida.");
                return ok(201, guardar(avaliacoes, b));
            case "POST emergencia/":
                assinante(rq, true);
                if (vazio(str(b, "categoria"))) throw erro(400, "Categoria não informada.");
                return ok(201, guardar(emergencias, b));
            case "POST /gcm/v2/aparelhos/":
                assinante(rq, false);
                if (vazio(str(b, "dev_id")) || vazio(str(b, "reg_id"))) throw erro(400, "dev_id e reg_id são obrigatórios.");
                JsonObject d = null;
                for (JsonObject x : aparelhos.values()) if (x.get("dev_id").getAsString().equals(str(b, "dev_id"))) d = x;
                if (d == null) aparelhos.put(++seq, d = obj("id", seq));
                for (String k : new String[]{"dev_id", "name", "reg_id", "user"}) d.addProperty(k, str(b, k));
                d.addProperty("is_active", true);
                return ok(201, d);
            case "GET /maps/api/directions/xml":
                // Unlike Google's directions service, this route asks for no API key and reads
                // only origin and destination, ignoring mode, waypoints and every other parameter;
                // it is also answered over plain HTTP and on any host name.
                return new Answer(200, Direcoes.xml(q.get("origin"), q.get("destination")), "application/xml; charset=UTF-8");
            case "POST /standin/ativar/":
                return ok(200, ativar(String.valueOf(str(b, "username")), b.has("ativo") && b.get("ativo").getAsBoolean()));
            default:
        }
        Long id;
        if ((id = id(r, "GET login_funcionario/(\\d+)/")) != null) {
            assinante(rq, false);
            return ok(200, perfil(id).profile);
        }
        if ((id = id(r, "PATCH cadastro_funcionario/(\\d+)/")) != null) {
            if (assinante(rq, true) != (p = perfil(id))) throw erro(401, "Perfil de outro usuário.");
            atualizar(p, b);
            return ok(200, p.profile);
        }
        if ((id = id(r, "PATCH funcionario/(\\d+)/")) != null) {
            assinante(rq, false);
            if ((p = pilotoPorId(id)) == null) throw erro(404, "Funcionário não encontrado.");
            if (b.has("geolocation") && Direcoes.ponto(str(b, "geolocation")) != null) p.geolocation = str(b, "geolocation");
            if (b.has("situacao") && !String.valueOf(str(b, "situacao")).matches("[SN]")) throw erro(400, "situacao inválida.");
            if (b.has("situacao")) p.situacao = str(b, "situacao");
            return ok(200, obj("id", id, "geolocation", p.geolocation, "situacao", p.situacao));
        }
        if ((id = id(r, "DELETE /gcm/v2/aparelhos/(\\d+)/")) != null) {
            assinante(rq, true);
            if (aparelhos.remove(id) == null) throw erro(404, "Aparelho não encontrado.");
            return new Answer(204, null, JSON);
        }
        if (r.startsWith("GET /media/") && media.containsKey(path)) return new Answer(200, media.get(path), "image/jpeg");
        throw erro(404, "Não encontrado.");
    }

    /** The signing driver, or null for an unsigned request where both are taken; 401 on a bad signature or an inactive user. */
    private Piloto assinante(Req rq, boolean obrigatorio) {
        String u = rq.headers().getFirst("X-Username"), ts = rq.headers().getFirst("X-Timestamp"), sig = rq.headers().getFirst("X-Signature");
        if (u == null && ts == null && sig == null && !obrigatorio) return null;
        Piloto p = u == null ? null : pilotos.get(u);
        if (p == null || ts == null || sig == null
                || !sig.equalsIgnoreCase(hmac(p.apiKey, rq.method() + "\n" + rq.pathQuery() + "\n" + ts + "\n" + rq.body())))
            throw erro(401, "Assinatura inválida.");
        if (!p.ativo() && !rq.method().equals("DELETE")) throw erro(401, "Usuário inativo."); // its device may go: logout of the waiting screen
        return p;
    }

    private Answer cadastro(JsonObject b) {
        for (String k : new String[]{"nome", "email", "senha", "telefone"})
            if (vazio(str(b, k))) throw erro(400, "Campo obrigatório não informado: " + k);
        String email = str(b, "email");
        if (emailEmUso(email)) throw erro(400, "Este e-mail já está cadastrado.");
        long uid = ++seq;
        Piloto p = new Piloto();
        p.profile = obj("id", ++seq, "user", obj("id", uid, "username", email, "first_name", "", "last_name", "", "email", email,
                "resource_uri", "/api/v1/user/" + uid + "/", "is_active", false));
        for (String k : new String[]{"telefone", "cidade", "estado", "imagem", "thumbnail", "rg", "cpf", "cnh", "renavan",
                "moto_modelo", "moto_placa", "data_limite_licenca", "cnh_imagem", "renavan_imagem", "alvara_imagem"})
            p.profile.addProperty(k, k.startsWith("data_") ? null : "");
        p.senha = str(b, "senha");
        p.apiKey = UUID.randomUUID().toString().replace("-", "");
        atualizar(p, b);
        pilotos.put(email, p);
        return ok(201, comChave(p));
    }

    /** Applies the form's fields (UserProfile.POST_FIELD_* names) to a driver; images come as base64 JPEG. */
    private void atualizar(Piloto p, JsonObject b) {
        JsonObject u = p.user();
        String email = str(b, "email"), antigo = u.get("username").getAsString();
        if (!vazio(email) && !email.equals(antigo)) {
            if (emailEmUso(email)) throw erro(400, "Este e-mail já está cadastrado.");
            pilotos.remove(antigo);
            u.addProperty("username", email);
            u.addProperty("email", email);
            pilotos.put(email, p);
        }
        if (b.has("nome")) u.addProperty("first_name", str(b, "nome"));
        if (b.has("ultimo_nome")) u.addProperty("last_name", str(b, "ultimo_nome"));
        for (String k : CAMPOS) if (b.has(k)) p.profile.addProperty(k, str(b, k));
        for (String k : IMAGENS) {
            if (vazio(str(b, k))) continue;
            byte[] jpg;
            try {
                jpg = Base64.getMimeDecoder().decode(str(b, k));
            } catch (IllegalArgumentException e) {
                throw erro(400, "Imagem inválida: " + k);
            }
            String nome = "/media/funcionario/" + p.profile.get("id") + "_" + k + "_" + (++seq) + ".jpg";
            media.put(nome, jpg);
            p.profile.addProperty(k, nome);
            if (k.equals("imagem")) {
                String t = nome.replace("/funcionario/", "/funcionario/thumbnail/");
                media.put(t, jpg);
                p.profile.addProperty("thumbnail", t);
            }
        }
    }

    private Answer historico(Map<String, String> q) {
        long piloto = Long.parseLong(q.get("piloto__id")), limit = Long.parseLong(q.getOrDefault("limit", "" + LIMITE_PADRAO)),
                offset = Long.parseLong(q.getOrDefault("offset", "0"));
        List<JsonObject> todas = new ArrayList<>();
        for (Corrida c : corridas.values()) if (Long.valueOf(piloto).equals(c.piloto)) todas.add(0, c.corrida); // newest first
        JsonArray objects = new JsonArray();
        for (long i = offset; i < Math.min(todas.size(), offset + limit); i++) objects.add(todas.get((int) i));
        String next = offset + limit < todas.size() ? "/api/v1/corrida/?piloto__id=" + piloto + "&limit=" + limit + "&offset=" + (offset + limit) : null;
        return ok(200, obj("meta", obj("limit", limit, "offset", offset, "total_count", todas.size(), "next", next), "objects", objects));
    }

    /** Moves a ride by a driver's action; {success: "false", motivo} when its state doesn't allow it. */
    private Answer acao(String acao, Piloto p, JsonObject b) {
        Corrida c = corridas.get(idDe(str(b, "corrida_id")));
        long eu = p.userId();
        String motivo = null;
        if (c == null) motivo = "Corrida não encontrada.";
        else {
            if (c.situacao().equals("solicitada") && System.currentTimeMillis() > c.expira) c.situacao("sem_taxista");
            String s = c.situacao();
            boolean minha = c.piloto != null && c.piloto == eu;
            if (acao.equals("aceitarcorrida") && s.equals("solicitada")) {
                c.piloto = eu;
                c.situacao("aceita");
            } else if (acao.equals("rejeitarcorrida") && s.equals("solicitada")) {
                c.recusas.add(eu);
            } else if (acao.startsWith("mt") && s.equals("aceita") && minha) {
                c.situacao(acao.equals("mtfinalizarcorrida") ? "mtfinalizada" : "mtcancelada");
            } else motivo = switch (s) {
                case "aceita" -> minha ? "Você já aceitou esta corrida."
                        : acao.startsWith("mt") ? "Esta corrida não é sua." : "Esta corrida já foi aceita por outro mototaxista.";
                case "solicitada" -> "Esta corrida ainda não foi aceita.";
                case "sem_taxista" -> "Esta solicitação expirou.";
                case "uscancelada" -> "Esta corrida foi cancelada pelo cliente.";
                case "mtcancelada" -> "Esta corrida já foi cancelada.";
                default -> "Esta corrida já foi finalizada.";
            };
        }
        JsonObject r = obj("success", motivo == null ? "true" : "false");
        if (motivo != null) r.addProperty("motivo", motivo);
        return ok(200, r);
    }

    private JsonObject guardar(List<JsonObject> lista, JsonObject b) {
        JsonObject o = b.deepCopy();
        o.addProperty("id", ++seq);
        o.addProperty("data", utc(System.currentTimeMillis()));
        lista.add(o);
        return o;
    }

    private Piloto perfil(long profileId) {
        for (Piloto p : pilotos.values()) if (p.profile.get("id").getAsLong() == profileId) return p;
        throw erro(404, "Perfil não encontrado.");
    }

    private boolean emailEmUso(String email) {
        for (Piloto p : pilotos.values()) if (p.user().get("email").getAsString().equalsIgnoreCase(email)) return true;
        for (JsonObject c : contas.values()) if (c.getAsJsonObject("user").get("email").getAsString().equalsIgnoreCase(email)) return true;
        return false;
    }

    private static JsonObject comChave(Piloto p) {
        JsonObject o = p.profile.deepCopy();
        o.addProperty("api_key", p.apiKey);
        return o;
    }

    private static String hmac(String key, String msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(msg.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** UTC wall clock, yyyy-MM-dd'T'HH:mm:ss. */
    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** {k1, v1, k2, v2, ...} -> a JsonObject; values JsonElements or anything Gson turns into one (null -> JSON null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : kv[i + 1] == null ? JsonNull.INSTANCE : new Gson().toJsonTree(kv[i + 1]));
        return o;
    }

    private static Long id(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? Long.valueOf(m.group(1)) : null;
    }

    /** 7, "7" or a resource path "/api/v1/corrida/7/" -> 7; else -1. */
    private static long idDe(String s) {
        Matcher m = Pattern.compile("(\\d+)/?$").matcher(s == null ? "" : s);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static boolean vazio(String s) { return s == null || s.trim().isEmpty(); }
}
