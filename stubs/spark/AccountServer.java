/*
 * Stand-in for the app's account server (the 火花账号 sign-in and membership billing service), which
 * cannot be had here. It runs on loopback with Java's built-in HTTP server and answers the paths
 * the app calls under MainActivity.BASE_URL with {code, message, data}. It never completes a
 * payment: an account becomes a member only through markPaid, which test code alone calls.
 */
package spark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class AccountServer {

    /** One account: its password, profile, membership and synced settings. */
    public static final class Account {
        public final String account;
        public final String password;
        public final String sparkId;
        public String nickname;
        public String avatar = "";
        public boolean paid;
        public String expiresAt = "";
        public int plan;
        public JSONObject settings = new JSONObject();

        Account(String account, String password, String sparkId) {
            this.account = account;
            this.password = password;
            this.sparkId = sparkId;
            this.nickname = account;
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<>();
    /** Every day report the app posted, in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Starts on 127.0.0.1 at port (0 picks a free one). */
    public AccountServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give MainActivity.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public Account addAccount(String account, String password) {
        Account a = new Account(account, password, String.valueOf(100000 + accounts.size()));
        accounts.put(account, a);
        return a;
    }

    /** Test code only: the payment the stand-in never completes by itself. */
    public void markPaid(String account, String expiresAt) {
        Account a = accounts.get(account);
        a.paid = true;
        a.expiresAt = expiresAt;
        a.plan = Math.max(1, a.plan);
    }

    /** Drops every token, so the next call with one is refused (signed in elsewhere). */
    public void revokeTokens() {
        tokens.clear();
    }

    static JSONObject membership(Account a) throws Exception {
        JSONObject m = new JSONObject();
        m.put("allow", a.paid);
        m.put("label", a.paid ? "自动续火花会员" : "暂未开通");
        m.put("expires_at", a.expiresAt);
        m.put("plan", a.plan);
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        {
            if (path.equals("/api/spark/login")) {
                Account a = accounts.get(in.optString("account"));
                if (a == null || !a.password.equals(in.optString("password"))) {
                    send(ex, 200, 1, "账号或密码错误", null);
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, a);
                JSONObject d = new JSONObject();
                d.put("token", token);
                d.put("spark_id", a.sparkId);
                d.put("account", a.account);
                d.put("nickname", a.nickname);
                d.put("avatar", a.avatar);
                d.put("membership", membership(a));
                send(ex, 200, 0, "ok", d);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Account a = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (a == null) {
                send(ex, 401, 401, "登录已失效", null);
                return;
            }
            JSONObject d = new JSONObject();
            switch (path) {
                case "/api/spark/membership/intent":
                    d.put("jump", baseUrl() + "/pay?plan=" + in.optInt("plan", 1));
                    break;
                case "/api/spark/membership/status":
                    d.put("status", membership(a));
                    break;
                case "/api/spark/settings":
                    if ("POST".equals(ex.getRequestMethod())) a.settings = in;
                    else d = a.settings;
                    break;
                case "/api/spark/profile":
                    a.nickname = in.optString("nickname", a.nickname);
                    d.put("nickname", a.nickname);
                    break;
                case "/api/spark/avatar":
                    a.avatar = baseUrl() + "/avatar/" + a.sparkId + "-" + in.optString("image").length();
                    d.put("url", a.avatar);
                    break;
                case "/api/spark/dashboard":
                    reports.add(in);
                    break;
                default:
                    send(ex, 404, 404, "not found", null);
                    return;
            }
            send(ex, 200, 0, "ok", d);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, int code, String message, JSONObject data) throws Exception {
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("message", message);
        if (data != null) r.put("data", data);
        byte[] bytes = r.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
