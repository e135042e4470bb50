// ApiStub: a small local replacement of the app's API servers (app API, roulette API, token login
// host, shop login), for tests and the start command. It listens on 127.0.0.1 only. The app
// rewrites those servers' hosts to url(), so requests are routed on the path alone. Data comes
// from stubs/data (or the system property appstub.data); all state is kept in memory.
package appstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStub {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    // Every field MainActivity.applyInitResponse reads from the init answer (all from app.json but point).
    private static final String[] INIT_FIELDS = {"expire", "newnews", "newcoupon", "newpush", "loginpoint",
            "lockscreen", "updatever", "txtencode", "addshortcut", "appshortcut", "packagename", "loading_bar",
            "loading_bar_bg", "app_lang", "update", "auto_login", "cscall", "settings_menu", "settings_links",
            "splash", "splash_showtime", "splash_ani", "push_confirm", "tabstyle", "status_set", "navi_set",
            "bottom_menu_show", "bottom_menu_ani", "tab_menu_set", "finish_popup", "finish_app_popup", "homeurl",
            "lc_title1", "lc_url1", "lc_title2", "lc_url2", "mai", "retarget", "script_api", "adid_prevent",
            "app_landing", "forceupdate", "spop_idx", "spop_img", "spop_url", "appopup", "epop_idx", "epop_img",
            "epop_url", "epop_title", "epop_reminder", "msg", "msg_pop", "clear_cache", "app_report",
            "enliple_report", "isDebug"};

    private static final String[] LOGIN_FIELDS = {"login_host", "login_key", "client_id", "logout_url",
            "login_param", "login_cookie"};

    // The page name the app's generic shop login looks for in a successful answer.
    private static final String LOGIN_DONE_PAGE = "/return_byapps_api.html";

    // Pages a person may open in the app's web views: path -> title.
    private static final Map<String, String> PAGES = new HashMap<>();
    // Push setting kinds: op -> label used in the push_state answer ("" means push).
    private static final Map<String, String> PUSH_LABELS = new HashMap<>();

    static {
        PAGES.put("/API5.5/app_popup.php", "Pop-up notice");
        PAGES.put("/API5.5/app_finish_popup.php", "Exit pop-up");
        PAGES.put("/API5.5/news_feed.php", "News");
        PAGES.put("/API5.5/push_feed.php", "Push messages");
        PAGES.put("/API5.5/app_coupon.php", "Coupons");
        PAGES.put("/API5.5/reward_list.php", "Points");
        PAGES.put("/API5.5/app_feedback.php", "Feedback");
        PAGES.put("/API5.5/app_retarget_cart.php", "Cart reminder");
        PUSH_LABELS.put("push", "Push notifications");
        PUSH_LABELS.put("retarget", "Retarget messages");
        PUSH_LABELS.put("reminder", "Reminder messages");
        PUSH_LABELS.put("etiquette", "Etiquette mode (quiet hours)");
    }

    private final File dataDir;
    private final JSONObject settings;
    private final JSONObject lock;
    private final JSONObject maiMessages;
    private final Map<String, JSONObject> members = new HashMap<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private final Map<String, JSONObject> roulettes = new HashMap<>();
    private final Set<String> spins = new HashSet<>();
    private final Map<String, String> pushStates = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private ApiStub(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        settings = readJson("app.json");
        // The service has ended (the app's end dialog) unless a test's own call sets "N" in settings().
        settings.put("expire", "Y");
        lock = readJson("lock.json");
        maiMessages = readJson("mai.json");

        JSONArray memberArr = readJson("members.json").getJSONArray("members");
        for (int i = 0; i < memberArr.length(); i++) {
            JSONObject m = memberArr.getJSONObject(i);
            members.put(m.getString("id"), m);
            balances.put(m.getString("id"), Integer.parseInt(m.optString("point", "0")));
        }

        JSONArray rouletteArr = readJson("roulette.json").getJSONArray("roulettes");
        for (int i = 0; i < rouletteArr.length(); i++)
            roulettes.put(rouletteArr.getJSONObject(i).getString("idx"), rouletteArr.getJSONObject(i));
    }

    /**
     * Starts a stub on 127.0.0.1:port (0 picks a free port) with fresh state from the data files.
     */
    public static ApiStub start(int port) {
        File dir = new File(System.getProperty("appstub.data", "stubs/data"));
        if (!new File(dir, "app.json").isFile())
            throw new IllegalStateException("stub data not found in " + dir.getAbsolutePath());

        try {
            ApiStub stub = new ApiStub(dir);
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            return stub;
        } catch (JSONException e) {
            throw new IllegalStateException("bad stub data in " + dir.getAbsolutePath() + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request received so far: its form (and query) params plus "_path".
     */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clear() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * The live app settings loaded from app.json; changes apply to the next request.
     */
    public JSONObject settings() {
        return settings;
    }

    /**
     * The stored push agreement ("1"/"0") of a device for an op ("" and "push" are the same), or null.
     */
    public synchronized String pushState(String appUid, String op) {
        return pushStates.get(appUid + "|" + pushOp(op));
    }

    /**
     * A member's current point balance, or null for an unknown member.
     */
    public synchronized Integer balance(String memberId) {
        return balances.get(memberId);
    }

    /**
     * The live data of a roulette (code, end, slots) loaded from roulette.json, or null; changes apply to the next request.
     */
    public JSONObject rouletteData(String idx) {
        return roulettes.get(idx);
    }

    public static void main(String[] args) throws InterruptedException {
        ApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.url());
        Thread.currentThread().join();
    }

    private JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- HTTP plumbing ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

            Map<String, String> record = new LinkedHashMap<>(params);
            record.put("_path", path);
            synchronized (requests) {
                requests.add(record);
            }

            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, params);
            }
        } catch (JSONException e) {
            // Caught on its own: it is checked in Android's org.json and unchecked in Maven's.
            reply = new Reply(500, TEXT, "stub error: " + e);
        } catch (IOException | RuntimeException e) {
            reply = new Reply(500, TEXT, "stub error: " + e);
        }

        if (path.startsWith("/API5.5/"))
            ex.getResponseHeaders().add("Set-Cookie", "stub_session=" + session(ex.getRequestHeaders().getFirst("Cookie")) + "; Path=/");
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return params;

        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // Keeps the session the client sends back, or makes a new one.
    private String session(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("stub_session") && kv[1].matches("[0-9a-f]{32}"))
                    return kv[1];
            }
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Reply route(String method, String path, Map<String, String> p) throws IOException, JSONException {
        if (method.equals("GET") && path.startsWith("/img/"))
            return image(path.substring(5));
        if (path.equals("/API5.5/app_popup.php") || path.equals("/API5.5/app_finish_popup.php")) {
            if (method.equals("POST") && p.getOrDefault("op", "").equals("click_pop"))
                return new Reply(200, TEXT, "ok");
            return page(path, p);
        }
        if (PAGES.containsKey(path))
            return page(path, p);

        switch (path) {
            case "/API5.5/app_log.php":
                return json(appLog(p));
            case "/API5.5/app_script.php":
                return new Reply(200, "text/javascript; charset=utf-8", knownApp(p) ? settings.optString("inject_script", "") : "");
            case "/API5.5/push_state.php":
                return new Reply(200, TEXT, pushStateChange(p));
            case "/API5.5/login_cert.php":
                return json(loginCert());
            case "/shop/login.php":
                return new Reply(200, HTML, shopLogin(p));
            case "/crypt/AuthSSLManagerV2.php":
                return new Reply(200, TEXT, makeToken(p));
            case "/shop/token_login.php":
                return new Reply(200, JSON, tokenLogin(p).toString());
            case "/API5.5/login_cert_self.php":
                return json(loginCertSelf(p));
            case "/API5.5/app_roulette.php":
                return json(roulette(p));
            case "/API5.5/app_lockscreen.php":
                return json(lockscreen(p));
            default:
                return new Reply(404, TEXT, "not found: " + path);
        }
    }

    // Wraps one object as the app expects it: {"result":[{...}]}.
    private static Reply json(JSONObject o) throws JSONException {
        return new Reply(200, JSON, new JSONObject().put("result", new JSONArray().put(o)).toString());
    }

    private static JSONObject result(String code, String msg, String msgPop) throws JSONException {
        JSONObject o = new JSONObject().put("code", code).put("msg", msg);
        return msgPop == null ? o : o.put("msg_pop", msgPop);
    }

    private Reply image(String name) throws IOException {
        File f = new File(new File(dataDir, "img"), name);
        if (!name.matches("[A-Za-z0-9_-]+\\.png") || !f.isFile())
            return new Reply(404, TEXT, "no image: " + name);
        return new Reply(200, "image/png", Files.readAllBytes(f.toPath()));
    }

    private Reply page(String path, Map<String, String> p) throws JSONException {
        String title = PAGES.get(path);
        String who = "";
        String memberId = p.getOrDefault("mem_id", "");
        if (members.containsKey(memberId))
            who = "<p>Signed in as " + escapeHtml(members.get(memberId).getString("name")) + " (" + balances.get(memberId) + " points).</p>";
        return new Reply(200, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + who + "<p>Nothing here yet.</p></body></html>");
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private boolean knownApp(Map<String, String> p) {
        return settings.optString("app_id").equals(p.get("app_id"));
    }

    // A top-level settings field of the same name overrides the login object's (e.g. login_host).
    private String loginField(String name) {
        if (settings.has(name)) return settings.optString(name);
        JSONObject login = settings.optJSONObject("login");
        return login == null ? "" : login.optString(name, "");
    }

    // ---- app API ----

    private JSONObject appLog(Map<String, String> p) throws JSONException {
        if (p.getOrDefault("op", "").equals("app_report"))
            return new JSONObject().put("code", "1");
        if (!knownApp(p))
            return result("0", "unknown app", null);
        if (p.getOrDefault("op", "").equals("mai"))
            return maiMessage(p.getOrDefault("app_uid", ""));

        JSONObject o = new JSONObject().put("code", "1");
        for (String field : INIT_FIELDS)
            o.put(field, settings.optString(field, ""));
        Integer balance = balances.get(p.getOrDefault("mem_id", ""));
        return o.put("point", String.valueOf(balance == null ? 0 : balance));
    }

    // The MAI message of a device (mai.json, by app_uid); another device's message is empty.
    private JSONObject maiMessage(String appUid) throws JSONException {
        JSONObject m = maiMessages.optJSONObject(appUid);
        JSONObject o = new JSONObject().put("code", "1");
        for (String field : new String[]{"msg", "link", "img", "popup"})
            o.put(field, m == null ? "" : m.optString(field));
        return o;
    }

    private static String pushOp(String op) {
        return op == null || op.isEmpty() ? "push" : op;
    }

    private String pushStateChange(Map<String, String> p) {
        String op = pushOp(p.get("op"));
        String agree = p.getOrDefault("push_agree", "");
        if (!PUSH_LABELS.containsKey(op) || !(agree.equals("1") || agree.equals("0")))
            return "";

        pushStates.put(p.getOrDefault("app_uid", "") + "|" + op, agree);
        return URLEncoder.encode(PUSH_LABELS.get(op) + ": " + (agree.equals("1") ? "on" : "off"), StandardCharsets.UTF_8);
    }

    private JSONObject loginCert() throws JSONException {
        JSONObject o = new JSONObject().put("code", "1");
        for (String field : LOGIN_FIELDS)
            o.put(field, loginField(field));
        return o.put("login_exe", url() + (loginField("login_host").equals("cafe24") ? "/shop/token_login.php" : "/shop/login.php"));
    }

    private boolean credentialsOk(String id, String pw) throws JSONException {
        return members.containsKey(id) && members.get(id).getString("pw").equals(pw);
    }

    private JSONObject loginCertSelf(Map<String, String> p) throws JSONException {
        if (!p.getOrDefault("app_op", "").equals("login"))
            return result("0", "Unknown operation", "1").put("app_point", "0");

        String id = p.getOrDefault("mem_id", "");
        if (!members.containsKey(id))
            return result("0", "Unknown member", "1").put("app_point", "0");
        return result("1", "Welcome, " + members.get(id).getString("name"), "0").put("app_point", String.valueOf(balances.get(id)));
    }

    // ---- shop logins ----

    // Generic shop: the field names come from login_param ("idField|pwField|key=value|...").
    private String shopLogin(Map<String, String> p) throws JSONException {
        String[] fields = loginField("login_param").split("\\|");
        boolean formOk = fields.length >= 2;
        for (int i = 2; formOk && i < fields.length; i++) {
            String[] kv = fields[i].split("=", 2);
            formOk = p.getOrDefault(kv[0], "").equals(kv.length > 1 ? kv[1] : "");
        }

        String id = formOk ? p.getOrDefault(fields[0], "") : "";
        if (formOk && credentialsOk(id, p.getOrDefault(fields[1], "")))
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>location.replace('" + LOGIN_DONE_PAGE
                    + "');</script></head><body>Signed in as " + escapeHtml(id) + ".</body></html>";

        String why = formOk ? "The ID or password is wrong." : "The login form is incomplete.";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Login</title></head>"
                + "<body><p class=\"login-error\">Login failed. " + why + "</p></body></html>";
    }

    // The token is AES-GCM over {"id":..,"pw":..} with a key from the data's token_secret, in
    // URL-safe Base64: only this stub can read it, and any change to it is detected.
    private String makeToken(Map<String, String> p) {
        if (!p.getOrDefault("auth_mode", "").equals("encrypt")) return "";
        try {
            JSONObject auth = new JSONObject(p.getOrDefault("auth_string", ""));
            String id = auth.getString("adminLoginForm::member_id");
            String pw = auth.getString("adminLoginForm::member_passwd");
            auth.getString("adminLoginForm::check_save_id");
            if (id.isEmpty()) return "";

            byte[] iv = new byte[12];
            random.nextBytes(iv);
            byte[] plain = new JSONObject().put("id", id).put("pw", pw).toString().getBytes(StandardCharsets.UTF_8);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
        } catch (JSONException | GeneralSecurityException e) {
            return "";
        }
    }

    // Returns the token's {"id","pw"}, or null when it is not one this stub made.
    private JSONObject readToken(String token) {
        try {
            byte[] raw = Base64.getUrlDecoder().decode(token.trim());
            if (raw.length < 12 + 16) return null;
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(raw, 12)).doFinal(raw, 12, raw.length - 12);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | GeneralSecurityException | JSONException e) {
            return null;
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException, JSONException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(settings.getString("token_secret").getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    private JSONObject tokenLogin(Map<String, String> p) throws JSONException {
        JSONObject token = readToken(p.getOrDefault("encrypted_str", ""));
        if (token == null)
            return new JSONObject().put("meta", new JSONObject().put("code", 400).put("errorType", "invalid_token").put("errorDetail", "token rejected"));
        if (!p.getOrDefault("client_id", "").equals(loginField("client_id")))
            return new JSONObject().put("meta", new JSONObject().put("code", 400).put("errorType", "invalid_client").put("errorDetail", "unknown client_id"));

        // A settings field "login_rtn_code" (a test hook) sets the code a correct login answers.
        String code = settings.optString("login_rtn_code", "1100");
        JSONObject result = credentialsOk(token.optString("id"), token.optString("pw"))
                ? new JSONObject().put("rtn_code", code).put("rtn_msg", "Login answered " + code)
                : new JSONObject().put("rtn_code", "1201").put("rtn_msg", "Invalid ID or password");
        return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put("result", result));
    }

    // ---- roulette ----

    private JSONObject roulette(Map<String, String> p) throws JSONException {
        String op = p.getOrDefault("op", "");
        if (!op.equals("init") && !op.equals("send"))
            return result("0", "Unknown operation.", "1");

        JSONObject r = roulettes.get(p.getOrDefault("ridx", ""));
        if (r == null || !r.getString("code").equals(p.getOrDefault("rcode", "")))
            return result("0", "This roulette does not exist.", "1");
        if (r.optString("end").equals("Y"))
            return result("1", "This roulette event has ended.", "1");
        String memberId = p.getOrDefault("mem_id", "");
        if (!members.containsKey(memberId))
            return result("0", "Please log in.", "1");

        JSONArray slots = r.getJSONArray("slots");
        if (op.equals("init")) {
            JSONArray wheel = new JSONArray();
            for (int i = 0; i < slots.length(); i++)
                wheel.put(new JSONObject().put("point", slots.getJSONObject(i).getInt("point")).put("pct", slots.getJSONObject(i).getInt("pct")));
            return result("1", "", null).put("roulette", wheel.toString());
        }

        String spin = r.getString("idx") + "|" + memberId;
        if (spins.contains(spin))
            return result("0", "You have already played.", "1");
        int rn;
        try {
            rn = Integer.parseInt(p.getOrDefault("rn", ""));
        } catch (NumberFormatException e) {
            rn = 0;
        }
        if (rn < 1 || rn > slots.length())
            return result("0", "Unknown roulette slot.", "1");

        spins.add(spin);
        int balance = balances.get(memberId) + slots.getJSONObject(rn - 1).getInt("point");
        balances.put(memberId, balance);
        return result("1", "", null).put("point", String.valueOf(balance));
    }

    // ---- lock screen ----

    private JSONObject lockscreen(Map<String, String> p) throws JSONException {
        String op = p.getOrDefault("op", "");
        if (op.equals("list"))
            return new JSONObject().put("code", "1").put("banner", lock.getJSONArray("banner")).put("items", lock.getJSONArray("items"))
                    .put("lock_limit", lock.optString("lock_limit")).put("sync_time", lock.optString("sync_time"));

        String action = p.getOrDefault("action", "");
        if (op.equals("action") && (action.equals("unlock") || action.equals("link"))) {
            // pt "2" is a banner (by idx), pt "3" an item (by code).
            String pt = p.getOrDefault("pt", "");
            JSONArray list = pt.equals("2") ? lock.getJSONArray("banner") : pt.equals("3") ? lock.getJSONArray("items") : new JSONArray();
            String key = pt.equals("2") ? "idx" : "code";
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString(key).equals(p.getOrDefault("idx", "")))
                    return new JSONObject().put("code", "1");
            }
            return result("0", "Unknown lock screen page.", null);
        }
        return result("0", "Unknown operation.", null);
    }
}
