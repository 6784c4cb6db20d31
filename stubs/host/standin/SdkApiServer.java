// Stand-in for the SDK vendor's API server (it can't be had here): a small working replacement on
// loopback that speaks the client's protocol (a form field holding Base64 JSON, signed; Base64 JSON
// replies) and keeps accounts, tokens, orders and tracking records in memory. Each request is
// printed, so that a run shows what the server received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class SdkApiServer {
    // device and session fields that every request carries; left out of the printed record
    private static final Set<String> COMMON = new HashSet<>(Arrays.asList("model", "imei", "androidid",
            "appVersionCode", "appVersionName", "sysVersionCode", "sysVersionName", "language", "screenSize",
            "package", "gid", "netType", "phoneMnc", "countryCode", "platform", "channel", "versionType",
            "isRooted", "time", "signature", "appId", "serverName", "roleName"));

    /** The start-up configuration that "ipc" answers; a test may change it before the app starts. */
    public final JSONObject config = new JSONObject();

    private final HttpServer server;
    private final String url;
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Set<String> usedReceipts = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private static class Account {
        String id = String.valueOf(100000 + new java.util.Random().nextInt(900000));
        String email = "";
        String password = "";
        String token = UUID.randomUUID().toString().replace("-", "");
        String key; // guest customerId or third-party "type:token"
    }

    private SdkApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
        try {
            config.put("FBid", "1234567890").put("googleId", "stand-in-google-client")
                    .put("naverId", "stand-in-naver-id").put("naverSecret", "stand-in-naver-secret")
                    .put("naverName", "Solralor").put("naverCafeId", "30000")
                    .put("notice", new JSONObject().put("isShowClose", "1").put("content", "<p>Welcome to the stand-in server</p>"))
                    .put("analyticsPlatform", "ADJUST").put("analyticsKey", "standinadjustkey")
                    .put("paymentChannel", "web")
                    .put("policyUrl", url + "/policy").put("userProtectUrl", url + "/protect");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SdkApiServer start() throws IOException {
        return new SdkApiServer();
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** The decoded requests received for an event, oldest first. */
    public List<JSONObject> requests(String event) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (received) {
            for (JSONObject request : received) {
                if (event.equals(request.optString("event"))) found.add(request);
            }
        }
        return found;
    }

    /** Whether this server issued the token to the account; the game's login server asks. */
    public synchronized boolean isValidToken(String accountId, String token) {
        Account account = accounts.get(accountId);
        return account != null && token != null && token.equals(account.token);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                servePage(exchange, path);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            JSONObject reply;
            if (type.startsWith("multipart/form-data")) {
                reply = upload(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                String form = new String(body, StandardCharsets.UTF_8);
                String value = URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8");
                reply = dispatch(new JSONObject(new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8)));
            }
            send(exchange, 200, Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "");
        }
    }

    /** Checks the signature, records the request and answers its event. */
    private JSONObject dispatch(JSONObject json) throws Exception {
        if (!signatureOf(json).equals(json.optString("signature"))) {
            return reply(40100, "bad signature", null);
        }
        JSONObject request = new JSONObject();
        StringBuilder printed = new StringBuilder();
        for (String key : keys(json)) {
            String value = URLDecoder.decode(json.getString(key), "UTF-8");
            request.put(key, value);
            if (!COMMON.contains(key) && !key.equals("event")) printed.append(' ').append(key).append('=').append(value);
        }
        received.add(request);
        String event = request.optString("event");
        System.out.println("[sdk-api] " + event + printed);
        synchronized (this) {
            return answer(event, request);
        }
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    /** MD5 of "k1=v1&k2=v2…" over the sorted fields other than the signature, as the client signs. */
    static String signatureOf(JSONObject json) throws JSONException {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String key : keys(json)) {
            if (!"signature".equalsIgnoreCase(key)) sorted.put(key, json.getString(key));
        }
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (joined.length() > 0) joined.append('&');
            joined.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5(joined.toString());
    }

    private JSONObject answer(String event, JSONObject r) throws JSONException {
        switch (event) {
            case "ipc":
                return reply(200, "ok", config);
            case "guest":
                return loginByKey("guest:" + r.optString("customerId"));
            case "signin": {
                Account account = byEmail(r.optString("email"));
                if (account == null) return reply(40003, "This account does not exist", null);
                if (!account.password.equals(r.optString("password"))) return reply(40001, "The password is wrong", null);
                return login(account, false);
            }
            case "signup": {
                if (byEmail(r.optString("email")) != null) return reply(40004, "This email is already registered", null);
                Account account = add(new Account());
                account.email = r.optString("email");
                account.password = r.optString("password");
                return login(account, true);
            }
            case "token": {
                if (!isValidToken(r.optString("accountId"), r.optString("token")))
                    return reply(40002, "The login has expired, please log in again", null);
                return login(accounts.get(r.optString("accountId")), false);
            }
            case "third": {
                String type = r.optString("thirdType");
                if (r.optString("thirdAccessToken").isEmpty() || ("naver".equals(type) && r.optString("thirdRefreshToken").isEmpty()))
                    return reply(40006, "The " + type + " login was not accepted", null);
                return loginByKey(type + ":" + r.optString("thirdAccessToken"));
            }
            case "password-change": {
                Account account = byToken(r.optString("token"));
                if (account == null) return reply(40002, "The login has expired, please log in again", null);
                if (!account.password.equals(r.optString("currentPassword"))) return reply(40005, "The current password is wrong", null);
                if (!r.optString("newPassword").equals(r.optString("confirmPassword"))) return reply(40007, "The passwords do not match", null);
                account.password = r.optString("newPassword");
                return reply(200, "ok", new JSONObject());
            }
            case "password-reset-request":
                if (byEmail(r.optString("email")) == null) return reply(40003, "This account does not exist", null);
                return reply(200, "A reset mail was sent", new JSONObject());
            case "upgrade": {
                if (!isValidToken(r.optString("accountId"), r.optString("token")))
                    return reply(40002, "The login has expired, please log in again", null);
                Account account = accounts.get(r.optString("accountId"));
                if (!account.email.isEmpty()) return reply(40008, "This account already has an email", null);
                if (byEmail(r.optString("email")) != null) return reply(40004, "This email is already registered", null);
                account.email = r.optString("email");
                account.password = r.optString("password");
                return login(account, false);
            }
            case "online":
                return accounts.containsKey(r.optString("accountId")) ? reply(200, "ok", new JSONObject())
                        : reply(40002, "Not logged in", null);
            case "feedback":
                return reply(200, "ok", new JSONObject().put("url", url + "/feedback"));
            case "tpp": {
                double amount;
                try {
                    amount = Double.parseDouble(r.optString("amount"));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) return reply(40010, "The amount of this order is not valid", null);
                String orderId = UUID.randomUUID().toString();
                orders.put(orderId, r);
                return reply(200, "ok", new JSONObject().put("orderId", orderId).put("paymentUrl", url + "/pay?order=" + orderId));
            }
            case "google-play-verify":
            case "onestore-verify":
                return verify(event, r);
            default:
                if (event.startsWith("tracking-")) return reply(200, "ok", new JSONObject());
                return reply(40400, "unknown event " + event, null);
        }
    }

    /** A receipt is good once, and only as the store stand-in issued it for that order and product. */
    private JSONObject verify(String event, JSONObject r) throws JSONException {
        String payload = r.optString("developerPayload");
        String product = r.optString("productId");
        String expected = "google-play-verify".equals(event)
                ? com.android.vending.billing.StoreBillingService.issueToken(payload, product)
                : com.quatetia.sdk.billing.onestore.client.OnestoreClient.issueToken(payload, product);
        String receipt = r.optString("receipt");
        if (!expected.equals(receipt)) return reply(40020, "The receipt is not valid", null);
        if (!usedReceipts.add(receipt)) return reply(40021, "The receipt was used already", null);
        return reply(200, "ok", new JSONObject().put("orderId", payload));
    }

    private Account add(Account account) {
        accounts.put(account.id, account);
        return account;
    }

    /** The guest or third-party account under this key, made at its first login. */
    private JSONObject loginByKey(String key) throws JSONException {
        for (Account account : accounts.values()) if (key.equals(account.key)) return login(account, false);
        Account account = add(new Account());
        account.key = key;
        return login(account, true);
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) if (!email.isEmpty() && email.equals(account.email)) return account;
        return null;
    }

    private Account byToken(String token) {
        for (Account account : accounts.values()) if (account.token.equals(token)) return account;
        return null;
    }

    private JSONObject login(Account account, boolean isRegister) throws JSONException {
        return reply(200, "ok", new JSONObject().put("accountId", account.id).put("token", account.token)
                .put("email", account.email).put("isRegister", isRegister ? 1 : 0));
    }

    private static JSONObject reply(int code, String message, Object data) throws JSONException {
        return new JSONObject().put("resultCode", code).put("message", message).put("data", data == null ? new JSONArray() : data);
    }

    /** UploadTask's multipart form: the image under "img" and one signed field. */
    private JSONObject upload(byte[] body, String boundary) throws Exception {
        String name = null;
        byte[] image = null;
        JSONObject signed = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"img\"")) {
                int start = headers.indexOf("filename=\"") + 10;
                name = headers.substring(start, headers.indexOf('"', start));
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                signed = new JSONObject(new String(Base64.getMimeDecoder().decode(content.trim()), StandardCharsets.UTF_8));
            }
        }
        if (image == null || signed == null || !signatureOf(signed).equals(signed.optString("signature"))) {
            return reply(40100, "bad upload", null);
        }
        String stored = UUID.randomUUID() + "_" + name;
        synchronized (this) {
            files.put(stored, image);
        }
        System.out.println("[sdk-api] upload " + name + " (" + image.length + " bytes)");
        return reply(200, "ok", url + "/files/" + stored);
    }

    private void servePage(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/files/")) {
            byte[] file;
            synchronized (this) {
                file = files.get(path.substring(7));
            }
            if (file == null) {
                send(exchange, 404, "");
                return;
            }
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
            return;
        }
        String title = path.equals("/pay") ? "Payment for order " + exchange.getRequestURI().getQuery()
                : path.equals("/feedback") ? "Feedback" : path.equals("/policy") ? "Terms of service"
                : path.equals("/protect") ? "User protection policy" : null;
        if (title == null) {
            send(exchange, 404, "");
            return;
        }
        send(exchange, 200, "<html><body><h1>" + title + "</h1></body></html>");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
