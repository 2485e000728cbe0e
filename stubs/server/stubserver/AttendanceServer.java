/*
 * Replacement for the university's attendance server, which can't be had here: plain Java on
 * com.sun.net.httpserver with in-memory state, started in-process on free ports by the tests and
 * the launcher. It serves each endpoint that the app calls, reading the fields the app sends and
 * answering with the fields it reads, and does the real work: it issues and checks tokens and
 * keeps what the app records. Each area's endpoints live in a file of their own beside this one.
 *
 * Every host that the app names reaches it through JVM settings that start() makes: http.proxy*
 * for the http hosts, https.proxy* (a CONNECT tunnel to an HTTPS server with its own certificate)
 * and javax.net.ssl.trustStore for the https hosts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AttendanceServer {

    /** The university URL that the app's first-run defaults and the customer list give. */
    public static final String UNIVERSITY_URL = "http://attendance.example/api";
    private static final String STORE_PASSWORD = "stubserver";
    private static File sKeyStore;

    /** The secrets that the app is handed too: AES hash key text, IV and the version key. */
    public final String aesHashKey;
    public final String aesIv;
    public final String versionKey;

    public final Map<String, Student> students = new LinkedHashMap<>();
    /** The text messages sent to the students' phones, in order: each login auth code issued. */
    public final List<String> texts = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> customers = new ArrayList<>();
    /** The lectures that every student takes (LectureSQLiteHelper's fields, plus auth_code, nfc_tag, qr_code). */
    public final List<JSONObject> lectures = new ArrayList<>();
    /** Recorded attendance: student_no, lecture_no, class_no, lecture_week, attend_request_type, attend_type, attend_time. */
    public final List<JSONObject> attendance = new ArrayList<>();
    /** The app's version code below essentialVersion must update; below latestVersion it may. */
    public int essentialVersion = 1;
    public int latestVersion = 1;
    /** When the lecture data last changed (yyyyMMddHHmmss): getInfo sends it again to older copies. */
    public String lectureDataChanged = now();
    /** Files that can be downloaded, by "file_id/file_no". */
    public final Map<String, byte[]> files = new HashMap<>();
    /** The endpoints of each area with the state they keep. */
    public final HistoryEndpoints history;
    public final BoardEndpoints board;
    public final QuizEndpoints quiz;
    public final PushEndpoints push;
    /** Every request the server has answered, as "path" strings, oldest first. */
    public final List<String> calls = new ArrayList<>();
    /** Paths that answer as if the server were down (HTTP 503), to try the app's failure paths. */
    public final java.util.Set<String> unavailable = new java.util.HashSet<>();
    /** Paths whose answer arrives cut to its first half, as a broken gateway may pass it on. */
    public final java.util.Set<String> cutShort = new java.util.HashSet<>();
    /** How many answers to each path the host's waits have seen (AppHost.runUntilCalled). */
    final Map<String, Integer> seen = new HashMap<>();

    private final Map<String, Endpoint> mEndpoints = new HashMap<>();
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ServerSocket mTunnel;

    public static class Student {
        public final String number;
        public String password;
        public final String name;
        public String maddr;
        public String token;
        public String authCode;
        public long authCodeTime;

        Student(String number, String password, String name) {
            this.number = number;
            this.password = password;
            this.name = name;
        }
    }

    /** One request: its path after "/api/" without ".do", and its form and query fields. */
    public class Call {
        public final String path;
        public final Map<String, String> params = new HashMap<>();

        Call(String path) {
            this.path = path;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The student whose token the request carries; otherwise the call ends as tokeninvalid. */
        public Student student() throws Refusal {
            for (Student student : students.values()) {
                if (student.token != null && student.token.equals(params.get("token"))) {
                    return student;
                }
            }
            throw new Refusal("error.api.tokeninvalid");
        }
    }

    /** Ends a call with result 0 and the error code as value. */
    public static class Refusal extends Exception {
        public Refusal(String code) {
            super(code);
        }
    }

    public interface Endpoint {
        /** Returns the JSON answer, or the bytes of a file. */
        Object handle(Call call) throws Exception;
    }

    public AttendanceServer(String aesHashKey, String aesIv, String versionKey) throws Exception {
        this.aesHashKey = aesHashKey;
        this.aesIv = aesIv;
        this.versionKey = versionKey;
        students.put("20240001", new Student("20240001", "pass1234", "김학생"));
        students.put("20240002", new Student("20240002", "pass5678", "이학생"));
        customers.add(customer("Eulji", "샘플대학교", "Sample University ", "N", "N"));
        customers.add(customer("Demo", "데모대학교", "Demo University", "Y", "Y"));
        customers.add(customer("Trial", "시범대학교", "Trial University", "Y", "N"));
        HomeEndpoints.seedLectures(this);
        AuthEndpoints.register(this);
        HomeEndpoints.register(this);
        register("sacApp2/fileDownload", call -> {
            byte[] file = files.get(call.param("file_id") + "/" + call.param("file_no"));
            if (file == null) {
                throw new Refusal("error.api.data_not_found");
            }
            return file;
        });
        history = new HistoryEndpoints(this);
        board = new BoardEndpoints(this);
        quiz = new QuizEndpoints(this);
        push = new PushEndpoints(this);
    }

    private static JSONObject customer(String code, String name, String ename, String fingerprintYn, String authcodeYn) {
        try {
            return new JSONObject().put("customer_code", code).put("customer_name", name).put("customer_ename", ename)
                    .put("customer_url", UNIVERSITY_URL).put("mobile_open_yn", "N").put("customer_contacts", "")
                    .put("kakao_pf_yn", "N").put("kakao_pf_url", "").put("fingerprint_use_yn", fingerprintYn)
                    .put("authcode_use_yn", authcodeYn).put("home_url", "http://attendance.example").put("pro_native_yn", "N");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void register(String path, Endpoint endpoint) {
        mEndpoints.put(path, endpoint);
    }

    /** Starts the server on free ports of this machine and points the JVM's hosts at it. */
    public AttendanceServer start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttp.createContext("/", this::serve);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();

        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        mHttps.createContext("/", this::serve);
        mHttps.setExecutor(Executors.newCachedThreadPool());
        mHttps.start();

        mTunnel = new ServerSocket(0, 50, loopback);
        Thread tunnel = new Thread(this::acceptTunnels, "stubserver-connect");
        tunnel.setDaemon(true);
        tunnel.start();

        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(mHttp.getAddress().getPort()));
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public void stop() {
        mHttp.stop(0);
        mHttps.stop(0);
        try {
            mTunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int api = path.indexOf("/api/");
        Call call = new Call((api < 0 ? path : path.substring(api + 5)).replaceAll("\\.do$", ""));
        readParams(exchange.getRequestURI().getRawQuery(), call.params);
        readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), call.params);
        Object answer;
        synchronized (this) {
            Endpoint endpoint = mEndpoints.get(call.path);
            try {
                answer = endpoint == null || unavailable.contains(call.path) ? null : endpoint.handle(call);
            } catch (Refusal refusal) {
                answer = fail(refusal.getMessage());
            } catch (Exception e) {
                answer = fail("error.api.system_err");
            }
        }
        byte[] body;
        if (unavailable.contains(call.path)) {
            body = new byte[0];
            exchange.sendResponseHeaders(503, -1);
        } else if (answer == null) {
            body = new byte[0];
            exchange.sendResponseHeaders(404, -1);
        } else {
            boolean file = answer instanceof byte[];
            body = file ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            if (cutShort.contains(call.path)) {
                body = java.util.Arrays.copyOf(body, body.length / 2);
            }
            exchange.getResponseHeaders().set("Content-Type", file ? "application/octet-stream" : "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        synchronized (this) {
            calls.add(call.path);
        }
    }

    private static void readParams(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /* Answers */

    public static JSONObject ok(Object value) throws Exception {
        return new JSONObject().put("result", 1).put("value", value == null ? "" : value);
    }

    public static JSONObject fail(String code) {
        try {
            return new JSONObject().put("result", 0).put("value", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONArray array(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }

    /* Secrets */

    /** Decrypts hex text that the app encrypted with SHA-256(key) and the IV, as AESHelper does. */
    public String decryptHashed(String hex) throws Exception {
        return decrypt(MessageDigest.getInstance("SHA-256").digest(aesHashKey.getBytes(StandardCharsets.UTF_8)), hex);
    }

    /** Decrypts hex text that the app encrypted with the raw version key and the IV. */
    public String decryptWithVersionKey(String hex) throws Exception {
        return decrypt(versionKey.getBytes(StandardCharsets.UTF_8), hex);
    }

    private String decrypt(byte[] key, String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    public static String now() {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
    }

    /** The lecture with the number, or the call ends as attend_info_is_null. */
    public JSONObject lecture(String lectureNo) throws Refusal {
        for (JSONObject lecture : lectures) {
            if (String.valueOf(lecture.optInt("lecture_no")).equals(lectureNo)) {
                return lecture;
            }
        }
        throw new Refusal("error.api.attend_info_is_null");
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /* The https hosts: a certificate made once per JVM and trusted through javax.net.ssl.trustStore */

    private static synchronized SSLContext serverContext() throws Exception {
        if (sKeyStore == null) {
            File dir = Files.createTempDirectory("stubserver").toFile();
            sKeyStore = new File(dir, "server.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api-host.example", "-ext", "SAN=dns:api-host.example,dns:check.example",
                    "-storetype", "PKCS12", "-keystore", sKeyStore.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("server", load().getCertificate("server"));
            File trustStore = new File(dir, "trust.p12");
            try (FileOutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(), STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(sKeyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    /** A CONNECT proxy whose every tunnel leads to the HTTPS server. */
    private void acceptTunnels() {
        while (!mTunnel.isClosed()) {
            try {
                Socket client = mTunnel.accept();
                new Thread(() -> tunnel(client), "stubserver-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mHttps.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread back = new Thread(() -> pump(server, c));
            back.start();
            pump(c, server);
            back.join();
        } catch (Exception ignored) {
            // the app closed the connection
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }
}
