/*
 * Stand-in for the vendor's backend (device management, configuration, app info, brand, OTA) on
 * okhttp's MockWebServer. start() sets the system property touchone.backend.url so ApiClient sends
 * the vendor hosts' requests here. It does the real work: register answers a fresh AES key for the
 * serial, init answers that serial's configuration encrypted (AES/CBC/PKCS5) with the key and the
 * salt it was sent; app info, brand, OTA info and files come from what a test put in (app info and
 * brand need an Authorization header); every request received is recorded.
 */
package backend;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

public final class VendorBackend extends Dispatcher implements AutoCloseable {

    public static final String PROPERTY = "touchone.backend.url";

    private static final Pattern DEVICE = Pattern.compile("/v1/devices/([^/]+)/(register|init)");
    private static final Pattern BRAND = Pattern.compile("/v1/brands/devices/([^/]+)");
    private static final Pattern OTA_INFO = Pattern.compile("/v1/ota/devices/([^/]+)");
    private static final Pattern SYSTEM_INFO = Pattern.compile("/device/([^/]+)/systemInfo");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    private final Map<String, String> configurations = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> brands = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> otaInfo = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> systemInfo = new ConcurrentHashMap<>();
    public final List<RecordedRequest> received = new CopyOnWriteArrayList<>();

    public VendorBackend start() throws IOException {
        server.setDispatcher(this);
        server.start(0);
        System.setProperty(PROPERTY, server.url("/").toString());
        return this;
    }

    /** A URL on this server, for callers that take a full URL. */
    public String url(String path) {
        return server.url(path).toString();
    }

    public void putConfiguration(String serial, String json) { configurations.put(serial, json); }
    public void putApp(String packageId, JSONObject info) { apps.put(packageId, info); }
    public void putBrand(String serial, JSONObject brand) { brands.put(serial, brand); }
    public void putOtaInfo(String serial, JSONObject info) { otaInfo.put(serial, info); }
    public void putFile(String path, byte[] content) { files.put(path, content); }
    public JSONObject systemInfo(String serial) { return systemInfo.get(serial); }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        try {
            return answer(request);
        } catch (Exception e) {
            return reply(500, "server error: " + e, null);
        }
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        Matcher m;
        if ((m = DEVICE.matcher(path)).matches() && method.equals("POST")) {
            String serial = m.group(1);
            if (m.group(2).equals("register")) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                keys.put(serial, key);
                return reply(200, "ok", Base64.getEncoder().encodeToString(key));
            }
            byte[] key = keys.get(serial);
            String config = configurations.get(serial);
            if (key == null || config == null) {
                return reply(404, "device not registered", null);
            }
            byte[] salt = Base64.getDecoder().decode(new JSONObject(request.getBody().readUtf8()).getString("salt"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
            return reply(200, "ok", Base64.getEncoder().encodeToString(cipher.doFinal(config.getBytes("UTF-8"))));
        }
        if ((m = SYSTEM_INFO.matcher(path)).matches() && method.equals("POST")) {
            systemInfo.put(m.group(1), new JSONObject(request.getBody().readUtf8()));
            return reply(200, "ok", null);
        }
        if (!method.equals("GET")) {
            return reply(405, "method not allowed", null);
        }
        if (files.containsKey(path)) {
            return new MockResponse().setResponseCode(200).setBody(new Buffer().write(files.get(path)));
        }
        if ((m = BRAND.matcher(path)).matches()) {
            return found(request, true, brands.get(m.group(1)));
        }
        if ((m = OTA_INFO.matcher(path)).matches()) {
            return found(request, false, otaInfo.get(m.group(1)));
        }
        String packageId = request.getRequestUrl().queryParameter("packageId");
        if (packageId != null) {
            return found(request, true, apps.get(packageId));
        }
        return reply(404, "not found", null);
    }

    private static MockResponse found(RecordedRequest request, boolean needsToken, JSONObject data) {
        if (needsToken && request.getHeader("Authorization") == null) {
            return reply(401, "unauthorized", null);
        }
        return data == null ? reply(404, "not found", null) : reply(200, "ok", data);
    }

    private static MockResponse reply(int code, String msg, Object data) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code).put("msg", msg);
            if (data != null) {
                body.put("data", data);
            }
        } catch (Exception ignore) {
        }
        return new MockResponse().setResponseCode(code).setBody(body.toString());
    }

    @Override
    public void close() throws IOException {
        System.clearProperty(PROPERTY);
        server.shutdown();
    }
}
