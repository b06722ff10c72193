/*
 * The backend jobs, each started from FenriTiaManager against the VendorBackend stand-in.
 */
package backend;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.app.FenriTiaAppObserver;
import com.mirerio.touchoneframework.app.RMSResponseCallback;
import com.mirerio.touchoneframework.config.FenriTiaEnvType;
import com.mirerio.touchoneframework.ota.FenriTiaFetchObserver;
import com.mirerio.touchoneframework.ota.FenriTiaOtaObserver;
import com.mirerio.touchoneframework.util.DigestUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// The manifest's application class calls into the .NET runtime, so tests run with a plain one.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackendJobsTest {
    /**
     * A folder that exists for one test only; it holds the fetched files and the redirected
     * download cache.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This is the process-wide manager, so setUp initializes it again before each test.
     */
    private final FenriTiaManager manager = FenriTiaManager.getInstance();
    private Context context;
    private VendorBackend backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager.initialize(RuntimeEnvironment.getApplication());
        // The tests expect this serial in the request URLs, in the serial query parameter and in
        // the audit report.
        ShadowBuild.setSerial("SN01");
        // Each test gets a new backend, so received only holds that test's requests.
        backend = new VendorBackend().start();
    }

    @After
    public void tearDown() throws Exception {
        // Stops this test's backend; the next setUp starts a new one.
        backend.close();
    }

    private List<String> paths() {
        // encodedPath leaves out the query string, so a request with a serial parameter still
        // compares by its path alone.
        return backend.received.stream().map(r -> r.getRequestUrl().encodedPath()).collect(Collectors.toList());
    }

    @Test
    public void deviceConfigIsRegisteredThenDecryptedFromInit() throws Exception {
        backend.putConfiguration("SN01", "{\"volume\":7}");
        CompletableFuture<JSONObject> config = new CompletableFuture<>();
        assertTrue(manager.getDeviceConfig(context, "SN01", config::complete));
        assertEquals(7, config.get(10, SECONDS).getInt("volume"));
        // The order is part of the check: registration has to come before init.
        assertEquals(List.of("/v1/devices/SN01/register", "/v1/devices/SN01/init"), paths());
    }

    private Map<String, String> appParams(String host) {
        // Map.of gives an immutable map, so it is copied into a HashMap that the tests can change
        // with remove and put.
        Map<String, String> p = new HashMap<>(Map.of("hostUrl", host, "apiPath", "/v1/apps/latest",
                "packageId", "potter.app", "versionName", "1.0", "versionCode", "1"));
        p.put("token", "tok");
        return p;
    }

    @Test
    public void checkAppUpdateDeliversAppInfo() throws Exception {
        backend.putApp("potter.app", new JSONObject("{\"version\":\"2.0\"}"));
        String host = backend.url("").replaceAll("/$", "");
        Map<String, String> missing = appParams(host);
        missing.remove("token");
        // Without a token the call returns false and sends nothing, which the empty received list
        // confirms.
        assertFalse(manager.checkAppUpdate(context, missing, info -> { }));
        assertTrue(backend.received.isEmpty());

        CompletableFuture<JSONObject> plain = new CompletableFuture<>();
        assertTrue(manager.checkAppUpdate(context, appParams(host), plain::complete));
        assertEquals("2.0", plain.get(10, SECONDS).getString("version"));
        // The token is sent as a Bearer Authorization header and the serial as a query parameter.
        assertEquals("Bearer tok", backend.received.get(0).getHeader("Authorization"));
        assertEquals("SN01", backend.received.get(0).getRequestUrl().queryParameter("serial"));

        CompletableFuture<String> rms = new CompletableFuture<>();
        manager.checkAppUpdate(context, appParams(host), new Rms(rms));
        // Rms implements both callbacks, and the future keeps only its first result, so "200 ok
        // 2.0" shows that the RMS onSuccess path ran; onDidReceiveAppInfo would have given
        // "plain".
        assertEquals("200 ok 2.0", rms.get(10, SECONDS));
        Map<String, String> unknown = appParams(host);
        unknown.put("packageId", "other.app");
        CompletableFuture<String> fail = new CompletableFuture<>();
        manager.checkAppUpdate(context, unknown, new Rms(fail));
        // An unknown package id goes to onFail with code 404.
        assertEquals("fail 404", fail.get(10, SECONDS));

        // A host stored by setHost wins over hostUrl, which would not resolve.
        manager.setHost(context, FenriTiaEnvType.BETA);
        // The stored host belongs to the shared manager and stays set for the rest of this test.
        CompletableFuture<JSONObject> stored = new CompletableFuture<>();
        manager.checkAppUpdate(context, appParams("http://unused.invalid"), stored::complete);
        assertEquals("2.0", stored.get(10, SECONDS).getString("version"));
    }

    /**
     * Reduces each callback to one string, so a test can tell which path answered.
     */
    static final class Rms implements FenriTiaAppObserver, RMSResponseCallback {
        final CompletableFuture<String> out;
        Rms(CompletableFuture<String> out) { this.out = out; }
        @Override public void onDidReceiveAppInfo(JSONObject info) { out.complete("plain"); }
        @Override public void onSuccess(int code, String msg, JSONObject data) {
            out.complete(code + " " + msg + " " + data.optString("version"));
        }
        @Override public void onFail(int code, String msg, String detail) { out.complete("fail " + code); }
    }

    static final class Fetch implements FenriTiaFetchObserver {
        final CompletableFuture<String> done = new CompletableFuture<>();
        /**
         * Progress is stored as flat current and total pairs. The list can be written on OkHttp's
         * thread while the test thread reads it, which is why it is a CopyOnWriteArrayList.
         */
        final List<Long> progress = new CopyOnWriteArrayList<>();
        @Override public void onError(String message) { done.complete("error " + message); }
        @Override public void onFetchCompleted(String path) { done.complete(path); }
        @Override public void onFetchProgress(long current, long total) { progress.add(current); progress.add(total); }
    }

    @Test
    public void fetchFileSavesBodyUnderUrlName() throws Exception {
        byte[] content = new byte[20000];
        // The fixed seed gives the same 20000 bytes on every run, and that is more than one
        // 8192-byte chunk.
        new java.util.Random(1).nextBytes(content);
        backend.putFile("/files/fw/pkg.bin", content);
        File dir = new File(tmp.getRoot(), "fetched");
        Fetch fetch = new Fetch();
        assertTrue(manager.fetchFile(backend.url("/files/fw/pkg.bin"), dir.getPath(), fetch));
        String path = fetch.done.get(10, SECONDS);
        // The saved file is named after the last segment of the URL path.
        assertEquals(new File(dir, "pkg.bin").getAbsolutePath(), path);
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
        int n = fetch.progress.size();
        // Only the last pair is checked, because the number of chunks depends on how the reads
        // split; the final count equals the total length.
        assertEquals(List.of(20000L, 20000L), fetch.progress.subList(n - 2, n));

        Fetch missing = new Fetch();
        manager.fetchFile(backend.url("/files/fw/none.bin"), dir.getPath(), missing);
        // The "HTTP 404" text comes from FetchCallback, with Fetch adding "error" before it.
        assertTrue(missing.done.get(10, SECONDS).startsWith("error HTTP 404"));
    }

    @Test
    public void deviceBrandIsTheDataObjectOrNull() throws Exception {
        backend.putBrand("SN01", new JSONObject("{\"brand\":\"Potter\"}"));
        CompletableFuture<JSONObject> brand = new CompletableFuture<>();
        assertTrue(manager.getDeviceBrand("tok", "SN01", brand::complete));
        assertEquals("Potter", brand.get(10, SECONDS).getString("brand"));
        CompletableFuture<JSONObject> none = new CompletableFuture<>();
        manager.getDeviceBrand("tok", "SN02", none::complete);
        // An unknown serial gives a null data object rather than an error.
        assertNull(none.get(10, SECONDS));
    }

    static final class Ota implements FenriTiaOtaObserver {
        final CompletableFuture<JSONObject> info = new CompletableFuture<>();
        final List<Integer> steps = new CopyOnWriteArrayList<>();
        final List<Long> progress = new CopyOnWriteArrayList<>();
        @Override public void onDidReceiveOtaInfo(JSONObject params) { info.complete(params); }
        @Override public void onOtaDownloadProgress(long current, long total) { progress.add(current); progress.add(total); }
        @Override public void onOtaStatusChanged(int status) { steps.add(status); }
    }

    @Test
    public void otaInfoAndUpdateSteps() throws Exception {
        backend.putOtaInfo("SN01", new JSONObject("{\"packageName\":\"ota-2.zip\"}"));
        Ota check = new Ota();
        assertTrue(manager.checkOtaUpdate(context, check));
        assertEquals("ota-2.zip", check.info.get(10, SECONDS).getString("packageName"));

        File cache = tmp.newFolder("cache");
        // Points the download cache at the temporary folder, so update.zip is written there.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_DOWNLOAD_CACHE", cache);
        byte[] content = "not a signed package".getBytes();
        backend.putFile("/v1/ota/packages/ota-2.zip", content);
        File update = new File(cache, "update.zip");

        Ota wrong = new Ota();
        assertTrue(manager.doOtaUpdate(context, "ota-2.zip", "0123", content.length, wrong));
        // The steps arrive on OkHttp's thread, so the test waits until the last expected status is
        // there before it compares the whole list.
        await(() -> wrong.steps.contains(8));
        // This is the status sequence of a download whose MD5 check fails; "0123" can never match.
        assertEquals(List.of(0, 1, 3, 4, 8), wrong.steps);

        Ota good = new Ota();
        // The MD5 is read from the update.zip that the first run left, which has the same content,
        // so this time the check passes.
        manager.doOtaUpdate(context, "ota-2.zip", DigestUtils.getFileMD5(update), content.length, good);
        // Robolectric's RecoverySystem rejects the unsigned package, which the updater logs.
        await(() -> !ShadowLog.getLogsForTag("OtaUpdater").isEmpty());
        // The MD5 mismatch logs nothing under this tag, so the first entry is apply's log of the
        // verification exception.
        assertTrue(ShadowLog.getLogsForTag("OtaUpdater").get(0).msg.contains("SignatureException"));
        // The sequence ends with signature verifying; the exception stops it before the verified
        // and installing statuses.
        assertEquals(List.of(0, 1, 3, 4, 5, 9), good.steps);
        // The 20-byte body fits in one chunk, so there is exactly one progress pair, and its total
        // equals the length.
        assertEquals(List.of((long) content.length, (long) content.length), good.progress);
    }

    /** Bounded wait for a callback on OkHttp's thread. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The wait is bounded at ten seconds and then returns without failing, so the assertions
        // that follow are what report a timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void deviceAuditReportsSystemInfo() throws Exception {
        assertTrue(manager.runDeviceAudit(context, "mcu-1.2", "boot", "ep1", "3.1", "potter.app", "2026-12-01"));
        await(() -> backend.systemInfo("SN01") != null);
        JSONObject report = backend.systemInfo("SN01");
        // The report's os field equals Build.DISPLAY.
        assertEquals(Build.DISPLAY, report.getString("os"));
        assertEquals("mcu-1.2 SN01 boot ep1", report.getString("mcu") + " " + report.getString("serial") + " "
                + report.getString("reason") + " " + report.getString("endpoint"));
        JSONObject apps = report.getJSONObject("apps");
        // The arguments to runDeviceAudit come back in the report fields. The double space shows
        // that otaMd5 is empty, and total is 1.
        assertEquals("3.1 potter.app 2026-12-01  1", apps.getString("version") + " " + apps.getString("packageId")
                + " " + apps.getString("updatedTime") + " " + apps.getString("otaMd5") + " " + apps.getInt("total"));
    }
}
