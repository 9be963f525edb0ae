// Stand-in for the app's servers (not available here): the account backend (backend.example/api/*),
// the ladder hosts (/v1/list, /v1/parse), the files a parse links to and the web pages the app
// opens. One JDK server answers HTTPS on 443 and HTTP on 80 for every host in stubs/hosts; the JVM
// is pointed at it by -Djdk.net.hosts.file and trusts its certificate by -Djavax.net.ssl.trustStore.
// It does the work for real, in memory: accounts, captchas, e-mail codes (written to the console),
// tokens, points, traffic, share folders read from stubs/shares and orders that stay unpaid.
package com.pellavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All state sits in maps of the one instance that startOnce creates, so the static hooks for
 * tests, such as lastCaptcha, emailCode, markPaid and traffic, throw a NullPointerException if
 * called before startOnce. The handle method passes each request to api, ladder or page. The api
 * method answers the account calls without a token, and every other call only for a token that
 * issueToken put in tokens; ladder looks that same token up in the enfi-token cookie. A parse
 * fills links, which the socket server on FILE_PORT checks by X-Link-Key and expiry. A new login
 * or a password reset drops the account's old token.
 */
public class StubServer {
    static final long GB = 1024L * 1024 * 1024;
    /** Traffic a new temporary account is given, and for how long. */
    public static final long WELCOME_TRAFFIC = GB;
    static final long WELCOME_DAYS = 7;

    static class Account {
        final String id;
        final String email;
        String password;
        String token;
        long totalPoint;
        long usedPoint;
        long seedPoint;
        final List<long[]> packages = new ArrayList<>(); // quantity, used, expire (seconds)

        Account(String id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }

        long remaining() {
            long left = 0;
            for (long[] p : packages) {
                left += p[0] - p[1];
            }
            return left;
        }
    }

    /** The ladder hosts that /api/ladders hands out: this server under other names. */
    static final JSONArray LADDERS = new JSONArray(java.util.Arrays.asList("https://ladder1.example", "https://ladder2.example"));
    /** The port of the file links. They get a plain socket server of their own, because the JDK's
     *  HttpServer writes header names as "Content-length" and download clients on the JVM look them up
     *  by their usual case. */
    static final int FILE_PORT = 8443;
    /** How fast the file links send, in bytes a second. */
    static final int FILE_RATE = 1024 * 1024;
    /** How long a file link from /v1/parse works, in seconds. */
    static final long LINK_TTL = 600;
    volatile long linkTtl = LINK_TTL;
    volatile int parses;

    static class Link {
        final File file;
        final String secret;
        final long expires; // ms

        Link(File file, String secret, long expires) {
            this.file = file;
            this.secret = secret;
            this.expires = expires;
        }
    }

    static class Order {
        final String id;
        final Account account;
        final String plan;
        final double price;
        final String payType;
        boolean paid;

        Order(String id, Account account, String plan, double price, String payType) {
            this.id = id;
            this.account = account;
            this.plan = plan;
            this.price = price;
            this.payType = payType;
        }
    }

    private static StubServer instance;

    final Map<String, Account> tempAccounts = new ConcurrentHashMap<>();
    final Map<String, Account> formalAccounts = new ConcurrentHashMap<>();
    final Map<String, Account> tokens = new ConcurrentHashMap<>();
    final Map<String, String> captchas = new ConcurrentHashMap<>();   // session -> text
    final Map<String, String> emailCodes = new ConcurrentHashMap<>(); // email -> code
    final Map<String, String> meta = new HashMap<>();
    final Map<String, Link> links = new ConcurrentHashMap<>();
    final Map<String, Order> orders = new ConcurrentHashMap<>();
    volatile String lastCaptcha;
    final File root;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer https;
    private HttpServer http;

    StubServer(File root) throws Exception {
        this.root = root;
        String manifest = new String(Files.readAllBytes(new File(root, "../src/main/AndroidManifest.xml").toPath()),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("android:name=\"(\\w+_KEY_IV)\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
        while (m.find()) {
            meta.put(m.group(1), m.group(2));
        }
    }

    /**
     * Starts the one server of this JVM (again only once, whichever class loader asks).
     */
    public static synchronized void startOnce() {
        if (System.getProperties().putIfAbsent("stub.server.started", "yes") != null) {
            return;
        }
        try {
            instance = new StubServer(new File(System.getProperty("stub.root", "stubs")));
            instance.start(443, 80);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** The text of the captcha drawn last: what a person would read off the picture. */
    public static String lastCaptcha() {
        return instance.lastCaptcha;
    }

    /** The e-mail code last sent to this address: what a person would read in the mail. */
    public static String emailCode(String email) {
        return instance.emailCodes.get(email);
    }

    /** For tests: how long the file links made from now on work, in seconds (LINK_TTL again with 0). */
    public static void linkTtlForTests(long seconds) {
        instance.linkTtl = seconds > 0 ? seconds : LINK_TTL;
    }

    /** How many /v1/parse requests the ladders have answered. */
    public static int parses() {
        return instance.parses;
    }

    /** Traffic left on the account that holds this token, or -1 when the token is unknown. */
    public static long traffic(String token) {
        Account account = instance.tokens.get(token);
        return account == null ? -1 : account.remaining();
    }

    /** Traffic left on the formal account of this address, or -1 when there is none. */
    public static long formalTraffic(String email) {
        Account account = instance.formalAccounts.get(email);
        return account == null ? -1 : account.remaining();
    }

    void start(int httpsPort, int httpPort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        startFileServer(ssl, FILE_PORT);
        System.out.println("[stub] serving https :" + httpsPort + ", http :" + httpPort + ", file links :" + FILE_PORT);
    }

    // ---------------------------------------------------------------- dispatch

    static class Call {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> query;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            this.query = form(exchange.getRequestURI().getRawQuery());
            this.body = readAll(exchange.getRequestBody());
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JSONObject json() throws Exception {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        Map<String, String> formBody() {
            return form(new String(body, StandardCharsets.UTF_8));
        }

        String cookie(String name) {
            String all = header("Cookie");
            if (all != null) {
                for (String part : all.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            String p = call.path;
            System.out.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + p);
            if (p.startsWith("/api/")) {
                api(call, p.substring(5));
            } else if (p.equals("/v1/list") || p.equals("/v1/parse")) {
                ladder(call, p.equals("/v1/list"));
            } else if (!page(call)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void api(Call call, String name) throws Exception {
        switch (name) {
            case "temp/login":
                tempLogin(call);
                return;
            case "captcha":
                captcha(call);
                return;
            case "code":
            case "resetPwdEmailCode":
                emailCode(call, name.equals("code"));
                return;
            case "register":
                register(call);
                return;
            case "login":
                login(call);
                return;
            case "resetPassword":
                resetPassword(call);
                return;
            default:
        }
        Account account = tokens.get(String.valueOf(call.header("Authorization")));
        if (account == null) {
            reply(call, new JSONObject().put("code", 10015).put("msg", "token invalid"));
            return;
        }
        switch (name) {
            case "info":
                reply(call, ok(new JSONObject().put("total_point", account.totalPoint)
                        .put("used_point", account.usedPoint).put("seed_point", account.seedPoint)));
                return;
            case "traffic":
                reply(call, ok(traffic(account)));
                return;
            case "rate":
                reply(call, rate());
                return;
            case "keepAlive":
                reply(call, ok(new JSONObject()));
                return;
            case "ladders":
                send(call.exchange, 200, "application/json", LADDERS.toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "consumeTraffic":
                consumeTraffic(call, account);
                return;
            case "recharge/permanentTraffic":
                exchange(call, account);
                return;
            case "wiipay/withdrawal":
                withdraw(call, account);
                return;
            case "kj/queryOrderStatus":
                orderStatus(call, account);
                return;
            case "v2/pay/packages":
                send(call.exchange, 200, "application/json", PACKAGES.toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "v2/pay/create":
            case "kj/createOrder":
                createOrder(call, account);
                return;
            case "v2/pay/packages/paid":
                JSONArray paid = new JSONArray();
                for (Order order : orders.values()) {
                    if (order.account == account && order.paid) {
                        paid.put(order.plan);
                    }
                }
                reply(call, new JSONObject().put("code", 0).put("data", paid));
                return;
            case "mergeTempUser":
                mergeTempUser(call, account);
                return;
            default:
                send(call.exchange, 404, "text/plain", "no such api".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- accounts

    private void tempLogin(Call call) throws Exception {
        JSONObject body = call.json();
        JSONObject device;
        try {
            device = new JSONObject(decrypt(body.getString("encrypted"), meta.get("TEMP_LOGIN_KEY_IV")));
        } catch (Exception e) {
            reply(call, new JSONObject().put("code", 10110));
            return;
        }
        String deviceId = device.optString("deviceId");
        if (deviceId.isEmpty() || device.optString("macAddr").isEmpty() || device.optString("harddiskId").isEmpty()) {
            reply(call, new JSONObject().put("code", 10103));
            return;
        }
        JSONObject data = new JSONObject();
        Account account = tempAccounts.get(deviceId);
        if (account == null) {
            account = new Account(deviceId, null, null);
            long expire = System.currentTimeMillis() + WELCOME_DAYS * 24 * 3600 * 1000;
            account.packages.add(new long[]{WELCOME_TRAFFIC, 0, expire});
            tempAccounts.put(deviceId, account);
            data.put("newTempUserTraffic", new JSONObject().put("quantity", WELCOME_TRAFFIC).put("expire", expire));
        }
        reply(call, ok(data.put("token", issueToken(account))));
    }

    private String issueToken(Account account) {
        if (account.token != null) {
            tokens.remove(account.token);
        }
        account.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(account.token, account);
        return account.token;
    }

    private void captcha(Call call) throws Exception {
        String text = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
        String session = call.cookie("sid");
        if (session == null) {
            session = UUID.randomUUID().toString();
            call.exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; Path=/");
        }
        captchas.put(session, text);
        lastCaptcha = text;
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"40\">");
        svg.append("<rect width=\"120\" height=\"40\" fill=\"#f2f2f2\"/>");
        for (int i = 0; i < 4; i++) {
            svg.append(String.format("<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#9e9e9e\"/>",
                    random.nextInt(120), random.nextInt(40), random.nextInt(120), random.nextInt(40)));
        }
        svg.append("<text x=\"14\" y=\"29\" font-size=\"24\" fill=\"#2a7cf6\">").append(text).append("</text></svg>");
        send(call.exchange, 200, "image/svg+xml", svg.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean captchaMatches(Call call, String given) {
        String session = call.cookie("sid");
        String expected = session == null ? null : captchas.remove(session);
        return expected != null && expected.equalsIgnoreCase(given);
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private void emailCode(Call call, boolean forRegister) throws Exception {
        JSONObject body = call.json();
        String email = body.optString("email");
        if (email.isEmpty()) {
            reply(call, new JSONObject().put("code", 10004));
        } else if (!validEmail(email)) {
            reply(call, new JSONObject().put("code", 10005));
        } else if (!captchaMatches(call, body.optString("captcha"))) {
            reply(call, new JSONObject().put("code", 10009));
        } else if (forRegister && formalAccounts.containsKey(email)) {
            reply(call, new JSONObject().put("code", 10016));
        } else if (!forRegister && !formalAccounts.containsKey(email)) {
            reply(call, new JSONObject().put("code", 10099));
        } else {
            String code = randomText("0123456789", 6);
            emailCodes.put(email, code);
            System.out.println("[stub] e-mail code for " + email + ": " + code);
            reply(call, ok(new JSONObject()));
        }
    }

    private boolean emailCodeMatches(String email, String code) {
        String expected = emailCodes.get(email);
        if (expected != null && expected.equals(code)) {
            emailCodes.remove(email);
            return true;
        }
        return false;
    }

    private void register(Call call) throws Exception {
        JSONObject body = call.json();
        String email = body.optString("email");
        String password = body.optString("password");
        if (!validEmail(email)) {
            reply(call, new JSONObject().put("code", 10005));
        } else if (formalAccounts.containsKey(email)) {
            reply(call, new JSONObject().put("code", 10016));
        } else if (password.isEmpty()) {
            reply(call, new JSONObject().put("code", 100103));
        } else if (!emailCodeMatches(email, body.optString("code"))) {
            reply(call, new JSONObject().put("code", 10002));
        } else {
            formalAccounts.put(email, new Account(UUID.randomUUID().toString(), email, password));
            reply(call, ok(new JSONObject()));
        }
    }

    private void login(Call call) throws Exception {
        JSONObject body = call.json();
        String email = body.optString("email");
        Account account = formalAccounts.get(email);
        if (!validEmail(email)) {
            reply(call, new JSONObject().put("code", 10005));
        } else if (!captchaMatches(call, body.optString("captcha"))) {
            reply(call, new JSONObject().put("code", 10009));
        } else if (account == null || !account.password.equals(body.optString("password"))) {
            reply(call, new JSONObject().put("code", 10008));
        } else {
            reply(call, ok(new JSONObject().put("token", issueToken(account)).put("uid", account.id)));
        }
    }

    private void resetPassword(Call call) throws Exception {
        JSONObject body = call.json();
        String email = body.optString("email");
        Account account = formalAccounts.get(email);
        if (!validEmail(email) || account == null) {
            reply(call, new JSONObject().put("code", 10099));
        } else if (body.optString("password").isEmpty()) {
            reply(call, new JSONObject().put("code", 100103));
        } else if (!emailCodeMatches(email, body.optString("code"))) {
            reply(call, new JSONObject().put("code", 10002));
        } else {
            account.password = body.optString("password");
            if (account.token != null) {
                tokens.remove(account.token);
                account.token = null;
            }
            reply(call, ok(new JSONObject()));
        }
    }

    /** Moves what the temporary account holds (points and traffic) into the formal one. */
    private void mergeTempUser(Call call, Account formal) throws Exception {
        Account temp = tokens.get(call.json().optString("tempToken"));
        if (temp == null || temp.email != null) {
            reply(call, new JSONObject().put("code", 10117));
            return;
        }
        if (temp != formal) {
            formal.totalPoint += temp.totalPoint - temp.usedPoint;
            formal.packages.addAll(temp.packages);
            temp.packages.clear();
            temp.totalPoint = temp.usedPoint;
        }
        reply(call, ok(new JSONObject()));
    }

    private JSONObject traffic(Account account) throws Exception {
        JSONArray packages = new JSONArray();
        for (long[] p : account.packages) {
            packages.put(new JSONObject().put("quantity", p[0]).put("usedQuantity", p[1]).put("expire", p[2]));
        }
        return new JSONObject().put("packages", packages);
    }

    private JSONObject rate() throws Exception {
        return new JSONObject().put("payType", new JSONArray().put("wxpay").put("alipay"))
                .put("fiat2pointPay", 100).put("fiat2pointWithdrawal", 100).put("fiat2pointSeed", 10)
                .put("point2traffic", 2 * 1024 * 1024).put("withdrawLimit", 1000);
    }

    // ---------------------------------------------------------------- shares and files

    /** The share folder that a share link names (https://pan.baidu.com/s/<name>), or null. */
    private File shareFolder(String shareUrl) {
        Matcher m = Pattern.compile("^https?://(?:pan|yun)\\.baidu\\.com/s/([A-Za-z0-9_-]+)/?$").matcher(shareUrl == null ? "" : shareUrl);
        if (!m.matches()) {
            return null;
        }
        File folder = new File(root, "shares/" + m.group(1));
        return folder.isDirectory() ? folder : null;
    }

    private static String readTrimmed(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    private void ladder(Call call, boolean list) throws Exception {
        Map<String, String> form = call.formBody();
        Account account = tokens.get(String.valueOf(call.cookie("enfi-token")));
        if (account == null) {
            reply(call, new JSONObject().put("code", 50001));
            return;
        }
        File folder = shareFolder(form.get("shareurl"));
        if (folder == null) {
            reply(call, new JSONObject().put("code", 50104));
            return;
        }
        String code = readTrimmed(new File(folder.getPath() + ".code"));
        if (code != null && !code.equalsIgnoreCase(String.valueOf(form.get("sharecode")))) {
            reply(call, new JSONObject().put("code", 50102));
            return;
        }
        String vcode = readTrimmed(new File(folder.getPath() + ".vcode"));
        if (vcode != null && !vcode.equalsIgnoreCase(String.valueOf(form.get("vcode")))) {
            reply(call, new JSONObject().put("code", 50103));
            return;
        }
        String key = meta.get("LADDER_KEY_IV");
        if (list) {
            JSONObject data = new JSONObject().put("list", listing(folder, folder).toString());
            reply(call, new JSONObject().put("code", 0).put("data", encrypt(data.toString(), key)));
            return;
        }
        parses++;
        JSONArray wanted = new JSONArray(form.getOrDefault("filelist", "[]"));
        JSONArray out = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < wanted.length(); i++) {
            String path = wanted.getString(i);
            File file = new File(folder, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                continue;
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            String secret = UUID.randomUUID().toString();
            links.put(id, new Link(file, secret, now + linkTtl * 1000));
            JSONArray urls = new JSONArray();
            for (int l = 0; l < LADDERS.length(); l++) {
                urls.put(new JSONObject().put("url", LADDERS.getString(l) + ":" + FILE_PORT + "/file/" + id));
            }
            out.put(new JSONObject().put("path", path).put("headers", new JSONObject().put("X-Link-Key", secret))
                    .put("time", now / 1000).put("ttl", linkTtl).put("max_conns", 4).put("urls", urls));
        }
        reply(call, new JSONObject().put("code", 0).put("data", encrypt(out.toString(), key)));
    }

    /** The folder's entries as the list answer has them; sub folders carry their entries in enfi_children. */
    private JSONArray listing(File folder, File share) throws Exception {
        JSONArray list = new JSONArray();
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            String path = "/" + share.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            JSONObject entry = new JSONObject().put("fs_id", Math.abs((long) path.hashCode()))
                    .put("server_filename", f.getName()).put("path", path);
            if (f.isDirectory()) {
                list.put(entry.put("isdir", 1).put("size", 0).put("enfi_children", listing(f, share).toString()));
            } else {
                list.put(entry.put("isdir", 0).put("size", f.length()));
            }
        }
        return list;
    }

    private void startFileServer(SSLContext ssl, int port) throws IOException {
        final java.net.ServerSocket server = ssl.getServerSocketFactory()
                .createServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    final java.net.Socket socket = server.accept();
                    new Thread(() -> serveFile(socket), "stub-file").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-file-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A file link from /v1/parse: needs its X-Link-Key header, expires, and answers byte ranges. */
    private void serveFile(java.net.Socket socket) {
        try (java.net.Socket s = socket) {
            java.io.BufferedReader in = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            OutputStream out = s.getOutputStream();
            String path = request.length > 1 ? request[1] : "";
            System.out.println("[stub] " + request[0] + " " + headers.get("host") + path);
            Link link = links.get(path.startsWith("/file/") ? path.substring(6) : "");
            if (link == null || link.expires < System.currentTimeMillis() || !link.secret.equals(headers.get("x-link-key"))) {
                System.out.println("[stub] refused: " + (link == null ? "no such link" : link.expires < System.currentTimeMillis()
                        ? "link expired" : "wrong X-Link-Key " + headers.get("x-link-key")));
                out.write(("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] data = Files.readAllBytes(link.file.toPath());
            long start = 0;
            long end = data.length - 1;
            String status = "200 OK";
            StringBuilder head = new StringBuilder();
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(headers.getOrDefault("range", ""));
            if (m.matches()) {
                if (!m.group(1).isEmpty()) {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                } else if (!m.group(2).isEmpty()) {
                    start = Math.max(0, data.length - Long.parseLong(m.group(2)));
                }
                if (start > end) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + data.length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                status = "206 Partial Content";
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(data.length).append("\r\n");
            }
            head.insert(0, "HTTP/1.1 " + status + "\r\n").append("Content-Type: application/octet-stream\r\n")
                    .append("Accept-Ranges: bytes\r\n")
                    .append("Content-Disposition: attachment; filename=\"").append(link.file.getName()).append("\"\r\n")
                    .append("Content-Length: ").append(end - start + 1).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request[0])) {
                // sent at FILE_RATE bytes a second, as a network would, so a download takes a while
                for (long pos = start; pos <= end; pos += FILE_RATE / 16) {
                    out.write(data, (int) pos, (int) Math.min(FILE_RATE / 16, end - pos + 1));
                    out.flush();
                    try {
                        Thread.sleep(1000 / 16);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            System.out.println("[stub] file link: " + e);
        }
    }

    /** Lowers the account's traffic by what the app reports; past zero it takes what is left and says so. */
    private void consumeTraffic(Call call, Account account) throws Exception {
        JSONObject field = new JSONObject(decrypt(call.json().getString("verfiyField"), meta.get("CONSUME_KEY_IV")));
        if (!account.token.equals(field.optString("token"))) {
            reply(call, new JSONObject().put("code", 10010));
            return;
        }
        long quantity = field.getLong("quantity");
        long now = System.currentTimeMillis();
        synchronized (account) {
            for (long[] p : account.packages) {
                if (quantity <= 0) {
                    break;
                }
                if (p[2] > now) {
                    long take = Math.min(quantity, p[0] - p[1]);
                    p[1] += take;
                    quantity -= take;
                }
            }
        }
        reply(call, new JSONObject().put("code", quantity > 0 ? 10106 : 0));
    }

    // ---------------------------------------------------------------- points, withdrawals, orders

    /** Moves points into traffic that does not expire, at the rate's point2traffic. */
    private void exchange(Call call, Account account) throws Exception {
        long points = call.json().optLong("quantity");
        synchronized (account) {
            if (points <= 0 || points > account.totalPoint - account.usedPoint) {
                reply(call, new JSONObject().put("code", 10081));
                return;
            }
            account.usedPoint += points;
            account.packages.add(new long[]{points * rate().getLong("point2traffic"), 0, Long.MAX_VALUE / 2});
        }
        reply(call, ok(new JSONObject()));
    }

    /** Pays points out as cash: whole units of withdrawLimit (in cents), at fiat2pointWithdrawal points a yuan. */
    private void withdraw(Call call, Account account) throws Exception {
        JSONObject body = call.json();
        long amount = body.optLong("amount");
        long unit = rate().getLong("withdrawLimit") / 100;
        long needed = amount * rate().getLong("fiat2pointWithdrawal");
        synchronized (account) {
            if (!account.id.equals(body.optString("uid"))) {
                reply(call, new JSONObject().put("code", 10082));
            } else if (amount <= 0 || amount % unit != 0 || body.optString("receiver_account").isEmpty()) {
                reply(call, new JSONObject().put("code", 10083));
            } else if (needed > account.totalPoint - account.usedPoint) {
                reply(call, new JSONObject().put("code", 10081));
            } else {
                account.usedPoint += needed;
                System.out.println("[stub] withdrawal of " + amount + " yuan to " + body.optString("receiver_account"));
                reply(call, ok(new JSONObject()));
            }
        }
    }

    /** An order stays unpaid: nobody pays here, only a test's own call to markPaid does. */
    private void orderStatus(Call call, Account account) throws Exception {
        Order order = orders.get(call.json().optString("outTradeNo"));
        if (order == null || order.account != account) {
            reply(call, new JSONObject().put("code", 10021));
        } else {
            reply(call, new JSONObject().put("code", order.paid ? 0 : 10124));
        }
    }

    /** The packages on sale, by type: price in cents, quantity in bytes. */
    static final JSONArray PACKAGES;

    static {
        try {
            PACKAGES = new JSONArray().put(new JSONObject().put("type", "month").put("displayType", "月度套餐")
                    .put("displayDuration", "30天").put("duration", "30").put("packages", new JSONArray()
                            .put(new JSONObject().put("name", "month-50g").put("price", 990).put("quantity", 50 * GB)
                                    .put("displayQuantity", "50G"))
                            .put(new JSONObject().put("name", "month-200g").put("price", 2990).put("quantity", 200 * GB)
                                    .put("displayQuantity", "200G").put("discount", 0.8).put("extra", "八折"))))
                    .put(new JSONObject().put("type", "year").put("displayType", "年度套餐")
                    .put("displayDuration", "365天").put("duration", "365").put("packages", new JSONArray()
                            .put(new JSONObject().put("name", "year-1t").put("price", 9900).put("quantity", 1024 * GB)
                                    .put("displayQuantity", "1T"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An order for a package (by its name or the page's plan) and the pay app's link; it stays unpaid. */
    private void createOrder(Call call, Account account) throws Exception {
        JSONObject body = call.json();
        String plan = body.has("packageId") ? body.optString("packageId") : body.optString("plan");
        double price = -1;
        for (int i = 0; i < PACKAGES.length(); i++) {
            JSONArray packs = PACKAGES.getJSONObject(i).getJSONArray("packages");
            for (int j = 0; j < packs.length(); j++) {
                if (packs.getJSONObject(j).getString("name").equals(plan)) {
                    price = packs.getJSONObject(j).getLong("price") / 100.0;
                }
            }
        }
        if (price < 0) {
            reply(call, new JSONObject().put("code", 10102));
            return;
        }
        String payType = body.optString("payType");
        String id = "T" + System.currentTimeMillis() + randomText("0123456789", 4);
        orders.put(id, new Order(id, account, plan, price, payType));
        String url = payType.startsWith("w") ? "weixin://wap/pay?prepayid=" + id
                : "alipays://platformapi/startapp?appId=20000067&orderId=" + id;
        reply(call, ok(new JSONObject().put("url", url).put("outTradeNo", id)));
    }

    /** For tests: the order is paid, and its price is credited as points at fiat2pointPay. */
    public static void markPaid(String outTradeNo) throws Exception {
        Order order = instance.orders.get(outTradeNo);
        order.paid = true;
        order.account.totalPoint += Math.round(order.price * instance.rate().getLong("fiat2pointPay"));
    }

    /** For tests: points given to the account that holds the token, as a paid recharge would. */
    public static void grantPoints(String token, long points) {
        instance.tokens.get(token).totalPoint += points;
    }

    /** For tests: points left on the account that holds the token. */
    public static long points(String token) {
        Account account = instance.tokens.get(token);
        return account.totalPoint - account.usedPoint;
    }

    // ---------------------------------------------------------------- web pages

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The pages the app opens in its web views; false when the path is none of them. */
    private boolean page(Call call) throws Exception {
        String host = String.valueOf(call.header("Host")).replaceAll(":\\d+$", "");
        String path = call.path;
        String body;
        if (path.endsWith("/static/parse-baidu-link/index.html")) {
            body = html("在线解析", "<input id=\"link\" placeholder=\"分享链接\"><input id=\"code\" placeholder=\"提取码\">"
                    + "<script>var key = '" + meta.get("LADDER_KEY_IV") + "';</script>"
                    + "<script>" + new String(Files.readAllBytes(new File(root, "pages/parse.js").toPath()), StandardCharsets.UTF_8) + "</script>");
        } else if (path.endsWith("/static/recharge/index.html")) {
            body = html("充值", "<ul id=\"plans\"><li data-plan=\"month\" data-price=\"9.9\">月度套餐 9.9元</li>"
                    + "<li data-plan=\"year\" data-price=\"99\">年度套餐 99元</li></ul>"
                    + "<script>" + new String(Files.readAllBytes(new File(root, "pages/recharge.js").toPath()), StandardCharsets.UTF_8) + "</script>");
        } else if (host.equals("www.shopfront.example") && path.equals("/order")) {
            JSONObject order = call.json();
            Account account = tokens.get(order.optString("token"));
            if (account == null) {
                reply(call, new JSONObject().put("code", 10015));
                return true;
            }
            String id = "T" + System.currentTimeMillis() + randomText("0123456789", 4);
            String payType = order.optString("payType", "alipay");
            orders.put(id, new Order(id, account, order.optString("plan"), order.optDouble("price"), payType));
            String url = payType.startsWith("we") ? "weixin://wap/pay?prepayid=" + id
                    : "alipays://platformapi/startapp?appId=20000067&orderId=" + id;
            reply(call, ok(new JSONObject().put("url", url).put("outTradeNo", id)));
            return true;
        } else if (path.equals("/static/resource-search/index.html")) {
            body = html("资源搜索", "<form action=\"http://www.dalipan.com/search\"><input name=\"keyword\">"
                    + "<button>搜索</button></form>");
        } else if (host.endsWith("dalipan.com") && path.equals("/search")) {
            // the site's own script may post its search form instead of putting it in the query
            String keyword = call.query.getOrDefault("keyword", call.formBody().getOrDefault("keyword", "")).toLowerCase();
            StringBuilder list = new StringBuilder("<ul>");
            File[] shares = new File(root, "shares").listFiles(File::isDirectory);
            java.util.Arrays.sort(shares);
            for (File share : shares) {
                StringBuilder names = new StringBuilder(share.getName());
                Files.walk(share.toPath()).forEach(f -> names.append(' ').append(f.getFileName()));
                if (!keyword.isEmpty() && names.toString().toLowerCase().contains(keyword)) {
                    list.append("<li><a href=\"https://dalipan.com/detail/").append(share.getName()).append("\">")
                            .append(escape(names.toString())).append("</a></li>");
                }
            }
            body = html("搜索", keyword.isEmpty() ? "<p>请输入关键词</p>" : list.append("</ul>").toString());
        } else if (host.endsWith("dalipan.com") && path.startsWith("/detail/")) {
            File share = new File(root, "shares/" + path.substring(8));
            if (!share.isDirectory() || path.substring(8).contains("/")) {
                return false;
            }
            String code = readTrimmed(new File(share.getPath() + ".code"));
            body = html(share.getName(), "<div class=\"resource-meta\">"
                    + (code == null ? "" : "<span class=\"copy-item\">提取码: " + escape(code) + "</span>")
                    + "</div><div class=\"button-wrap\"><span><a href=\"https://pan.baidu.com/s/" + share.getName()
                    + "\">打开分享</a></span></div><p><a href=\"enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/"
                    + share.getName() + (code == null ? "" : "&sharecode=" + escape(code)) + "\">用客户端下载</a></p>");
        } else {
            return false;
        }
        // the search site serves its pages in GBK, as many Chinese sites do
        String charset = host.endsWith("dalipan.com") ? "gbk" : "utf-8";
        send(call.exchange, 200, "text/html; charset=" + charset, body.replace("charset=\"utf-8\"", "charset=\"" + charset + "\"").getBytes(charset));
        return true;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String encoded, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encoded)), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (Exception e) {
                    map.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(Call call, JSONObject json) throws Exception {
        send(call.exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
