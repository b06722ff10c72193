/*
 * The reply rules the backend jobs rest on: empty bodies, a missing "data", non-2xx statuses,
 * transport failures and a configuration that does not decrypt. Replies come from a plain
 * MockWebServer queue that touchone.backend.url points the vendor hosts at.
 */
package backend;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.mirerio.touchoneframework.FenriTiaManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every test here runs under Robolectric with a bare Application. The MockWebServer field is
 * rebuilt and restarted for each test, so replies queued in one test never reach another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackendReplyRulesTest {
    /**
     * The singleton is shared by all the tests, and its requests reach the MockWebServer only
     * through the property that setUp sets.
     */
    private final FenriTiaManager manager = FenriTiaManager.getInstance();
    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.start();
        // The property is set before any manager call, so the vendor hosts resolve to this server.
        // tearDown clears it, so later tests do not point at a port that has been shut down.
        System.setProperty(VendorBackend.PROPERTY, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(VendorBackend.PROPERTY);
        server.shutdown();
    }

    private void reply(int code, String body) {
        // MockWebServer answers queued replies in the order they were queued, so each test queues
        // them in the order the manager sends its requests.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    @Test
    public void configurationThatDoesNotDecryptIsEmptyAndFailedInitIsNull() throws Exception {
        // Two replies serve register and then init. The init "data" does not decrypt, and the test
        // expects that to give an empty object rather than null.
        reply(200, "{\"data\":\"AAECAwQFBgcICQoLDA0ODw==\"}");
        reply(200, "{\"data\":\"bm90IGNpcGhlcnRleHQ=\"}");
        CompletableFuture<JSONObject> config = new CompletableFuture<>();
        manager.getDeviceConfig(context, "SN01", config::complete);
        // A length of 0 tells this empty configuration apart from the null that a failed init
        // gives further down.
        assertEquals(0, config.get(10, SECONDS).length());

        // Register answers a key; init (and any retry of it) has its connection dropped.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The reply is chosen by path suffix, so register keeps succeeding while every
                // init attempt, however many retries there are, gets a dropped connection. A fixed
                // queue could run out of replies.
                return request.getPath().endsWith("/register")
                        ? new MockResponse().setBody("{\"data\":\"AAECAwQFBgcICQoLDA0ODw==\"}")
                        : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        CompletableFuture<JSONObject> failed = new CompletableFuture<>();
        manager.getDeviceConfig(context, "SN01", failed::complete);
        // A transport failure on init reaches the observer as null, which differs from the empty
        // object that the decryption failure above produced.
        assertNull(failed.get(10, SECONDS));
    }

    /**
     * Makes one getDeviceConfig round trip and waits up to 10 seconds. If no result arrives in
     * that time, get throws TimeoutException and the test fails; the method does not return null
     * in that case.
     */
    private JSONObject deviceConfig() throws Exception {
        CompletableFuture<JSONObject> config = new CompletableFuture<>();
        manager.getDeviceConfig(context, "SN01", config::complete);
        return config.get(10, SECONDS);
    }

    @Test
    public void unreadableRegisterOrInitRepliesReachTheObserverAsNull() throws Exception {
        // Only one reply is queued because the flow stops at a register body that is not JSON. If
        // it went on, this call would take the reply queued for the next case.
        reply(200, "not json");
        assertNull(deviceConfig());
        // A 200 status whose body has no "data" also counts as a failed register.
        reply(200, "{\"code\":404,\"msg\":\"unknown device\"}");
        assertNull(deviceConfig());
        reply(200, "{\"data\":\"AAECAwQFBgcICQoLDA0ODw==\"}");
        // Register succeeds, but init answers 500, and a non-2xx init gives null even though the
        // body is JSON.
        reply(500, "{\"code\":500,\"msg\":\"error\"}");
        assertNull(deviceConfig());
    }

    private String appInfo(boolean rms) throws Exception {
        // Map.of returns an immutable map, so it is copied into a HashMap before the token is
        // added with put.
        Map<String, String> p = new HashMap<>(Map.of("hostUrl", server.url("").toString().replaceAll("/$", ""),
                "apiPath", "/v1/apps", "packageId", "p", "versionName", "1", "versionCode", "1"));
        p.put("token", "t");
        CompletableFuture<String> out = new CompletableFuture<>();
        // With rms set, BackendJobsTest.Rms reports the status alongside the result. Otherwise the
        // lambda passes the info through String.valueOf, so a null info arrives as the text
        // "null".
        if (rms) {
            manager.checkAppUpdate(context, p, new BackendJobsTest.Rms(out));
        } else {
            manager.checkAppUpdate(context, p, info -> out.complete(String.valueOf(info)));
        }
        return out.get(10, SECONDS);
    }

    @Test
    public void appInfoReplies() throws Exception {
        // A plain observer is not told the status: a 500 with "data" still delivers it.
        reply(500, "{\"data\":{\"version\":\"9\"}}");
        assertEquals("{\"version\":\"9\"}", appInfo(false));
        reply(200, "{\"code\":200}");
        // A 200 reply with no "data" gives a null info to the plain observer, the same as an empty
        // body does.
        assertEquals("null", appInfo(false));
        reply(200, "");
        assertEquals("null", appInfo(false));

        reply(503, "{\"data\":{}}");
        // The status-aware observer reports the 503 as a failure even though "data" is present,
        // unlike the plain observer in the first case.
        assertEquals("fail 503", appInfo(true));
        reply(200, "{\"data\":{\"version\":\"9\"}}");
        assertEquals("200  9", appInfo(true));
        reply(200, "{\"code\":200,\"msg\":\"ok\"}");
        // When "data" is missing, the reported code is 0, not the HTTP 200.
        assertEquals("fail 0", appInfo(true));
        reply(200, "");
        assertEquals("fail 0", appInfo(true));
    }

    @Test
    public void brandAndOtaInfoWithoutDataAreNull() throws Exception {
        reply(200, "");
        CompletableFuture<JSONObject> brand = new CompletableFuture<>();
        manager.getDeviceBrand("t", "SN01", brand::complete);
        assertNull(brand.get(10, SECONDS));

        reply(200, "{\"code\":200,\"msg\":\"no update\"}");
        // The observer exposes the delivered OTA info as a future, so the test waits on it just as
        // it waits on the brand future.
        BackendJobsTest.Ota ota = new BackendJobsTest.Ota();
        manager.checkOtaUpdate(context, ota);
        assertNull(ota.info.get(10, SECONDS));
    }
}
