/*
 * Drives the manager singleton's device-control calls under Robolectric and checks their effects
 * in two ways. Effects on the Android side are read back from Settings.System, from Robolectric
 * shadows and from the intents that were started. Effects of shell commands are read through
 * DeviceShell, from the state files that the tools on stubs/bin write. Because the manager
 * instance is shared by every test, a test that relies on its context resets that context first.
 */
package device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import org.robolectric.RuntimeEnvironment;

import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.config.FenriTiaEnvType;
import com.mirerio.touchoneframework.config.FenriTiaOsType;
import com.mirerio.touchoneframework.setting.SettingPageType;

import codec.ShellCommands;
import config.ConfigurationManager;
import home.HomeProviders;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the manifest's application calls into the .NET runtime
public class DeviceControlJobsTest {
    /**
     * This singleton keeps its state across tests in the same JVM.
     */
    private final FenriTiaManager fm = FenriTiaManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void identityAndVersion() {
        // The cached context is cleared so that the initialize call below takes effect. Without
        // this, the Application from an earlier test would be kept and assertSame would fail.
        ReflectionHelpers.setField(fm, "context", null); // the singleton outlives each test's Application
        fm.initialize(app);
        // A second initialize is ignored while a context is already set.
        fm.initialize(new Application()); // only the first one is kept
        assertSame(app, fm.getContext());
        ShadowBuild.setSerial("SN-0042");
        ShadowBuild.setModel("TOMU-O");
        // Build.DISPLAY is a static final field, so it is set through reflection. "tomu.rel.17"
        // has exactly three dot-separated parts, and its last part, 17, is put in front of "4.9"
        // to give "17.4.9".
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "tomu.rel.17");
        assertEquals("SN-0042", fm.getSerialNumber());
        assertEquals("TOMU-O", fm.getDeviceModel());
        assertEquals("17.4.9", fm.getLongFormatVersion("4.9"));
        assertTrue(fm.setPropVendorId(7));
        assertTrue(fm.enterMultiuseMode());
    }

    @Test
    public void longFormatVersion_needsExactlyThreeParts() {
        // Two parts, four parts and no dots all fall back to the version argument unchanged. The
        // display string is passed as the assertion message, so a failure names the case that
        // broke.
        for (String display : new String[] {"tomu.rel", "a.b.c.d", "nodots"}) {
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
            assertEquals(display, "4.9", fm.getLongFormatVersion("4.9"));
        }
    }

    @Test
    public void hosts() {
        // Production is the host type before any setHost call.
        assertEquals(FenriTiaEnvType.PRODUCTION, fm.getHostType(app));
        // Each environment type is set and read back in turn. The loop ends on the last value of
        // values(), and that value decides the host asserted after the loop.
        for (FenriTiaEnvType env : FenriTiaEnvType.values()) {
            assertTrue(fm.setHost(app, env));
            assertEquals(env, fm.getHostType(app));
        }
        assertEquals("https://apiservice.devicehub.example", fm.getHost(app));
    }

    @Test
    public void screen() throws Exception {
        // The test starts in automatic mode to show that turnOnBacklights switches the mode to
        // manual as well as writing the level.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        fm.turnOnBacklights(app);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(30, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        fm.turnOffBacklights(app);
        // Turning the backlights on writes 30, and turning them off writes 29, one below it, not
        // 0.
        assertEquals(29, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        fm.setBrightness(app, 180);
        assertEquals(180, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));

        fm.turnOnLcdBacklights(FenriTiaOsType.Android6);
        // The Android6 path sets a system property, which the stub tool records under props/.
        assertEquals("1", DeviceShell.read("props/sys.lcd.bl.config"));
        fm.turnOffLcdBacklights(FenriTiaOsType.Android6);
        assertEquals("0", DeviceShell.read("props/sys.lcd.bl.config"));

        // input.log keeps growing across tests and runs, so its lines are counted first. The two
        // new entries are then found at the indexes before and before + 1.
        int before = DeviceShell.lines("input.log");
        assertEquals(0, fm.wakeUpScreen());
        assertEquals(0, fm.simulateSwipeGesture());
        String[] log = DeviceShell.read("input.log").split("\n");
        assertEquals(before + 2, log.length);
        assertEquals("keyevent KEYCODE_WAKEUP", log[before]);
        // In the input tool's argument order, this is a swipe from (50, 250) to (250, 250) lasting
        // 500 ms.
        assertEquals("swipe 50 250 250 250 500", log[before + 1]);

        List<String> events = new ArrayList<>();
        View view = new View(app);
        // Each event is recorded as the masked action followed by the y position, where action 0
        // is DOWN, 2 is MOVE and 1 is UP.
        view.setOnTouchListener((v, e) -> events.add(e.getActionMasked() + "@" + (int) e.getY()));
        fm.swipeBottomToTop(view, 10, 100, 75);
        // For the arguments 10, 100 and 75, the view gets DOWN at y=100, then MOVE at 90, 80 and
        // 70, then UP at the last position, 70.
        assertEquals(List.of("0@100", "2@90", "2@80", "2@70", "1@70"), events);
    }

    @Test
    public void brightness_withoutModeSettingIsStillWritten() throws Exception {
        // Putting null removes the brightness-mode value, so setBrightness has to write the level
        // without any mode to read.
        Settings.System.putString(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, null);
        fm.setBrightness(app, 55);
        assertEquals(55, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        // setBrightness does not create the mode setting when it is absent.
        assertNull(Settings.System.getString(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        fm.turnOnBacklights(app);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void shellCommandsAndQueries() throws Exception {
        assertEquals(0, fm.disableDoze());
        // The shell call made by disableDoze leaves "disabled" in the deviceidle state file.
        assertEquals("disabled", DeviceShell.read("deviceidle"));
        assertTrue(fm.getDiskUsage().startsWith("Filesystem"));
        // With no OTA package present, the result is an empty string, not null.
        assertEquals("", fm.getOtaPackageMd5sum()); // no /cache/update.zip on this machine

        File dir = Files.createTempDirectory("logo").toFile();
        // setBootLogo returns -4 for a missing file, -5 for a file that exists but is empty, and 0
        // once the file has content. A name containing an apostrophe and a space has to pass
        // through the shell intact.
        assertEquals(-4, fm.setBootLogo(new File(dir, "missing.bmp")));
        File logo = new File(dir, "it's logo.bmp");
        assertTrue(logo.createNewFile());
        assertEquals(-5, fm.setBootLogo(logo));
        try (FileOutputStream out = new FileOutputStream(logo)) {
            out.write("BM-logo".getBytes());
        }
        assertEquals(0, fm.setBootLogo(logo));
        assertEquals("BM-logo", DeviceShell.read("bootlogo"));

        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // The call returns before the shell tool finishes, so the test polls the policy_control
        // state file until the expected value appears.
        assertTrue(fm.hideBottomNavBar(window));
        DeviceShell.await("immersive *", () -> "immersive.navigation=*".equals(DeviceShell.read("settings/global/policy_control")));
        assertTrue(fm.showBottomNavBar(window));
        DeviceShell.await("immersive off", () -> "immersive.navigation=".equals(DeviceShell.read("settings/global/policy_control")));

        fm.reboot(app);
        // reboot goes through PowerManager and is counted by the Robolectric shadow. suReboot goes
        // through a shell tool that appends to the reboots file; nothing waits for that tool, so
        // the line count is polled.
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        int reboots = DeviceShell.lines("reboots");
        fm.suReboot();
        DeviceShell.await("adb reboot", () -> DeviceShell.lines("reboots") == reboots + 1);
    }

    @Test
    public void shellCommands_resultCarriesExitCodeAndBothStreams() throws Exception {
        // The exit code 3 is kept, and stderr is captured apart from stdout.
        ShellCommands.ExecResult failed = ShellCommands.exec("echo out; echo 'Permission denied' >&2; exit 3", false);
        assertEquals(3, failed.exitCode);
        assertEquals("out", failed.output);
        assertEquals("Permission denied", failed.error);
        // With these flags the exit code is still set, but output is left null.
        ShellCommands.ExecResult quiet = ShellCommands.exec("echo out", true, false);
        assertEquals(0, quiet.exitCode);
        assertNull(quiet.output);
        assertTrue(ShellCommands.hasRoot()); // stubs/bin/su
    }

    @Test
    public void speaker() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The volume is set to 2 first, so that openSpeaker raising it to the maximum is
        // observable.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        fm.openSpeaker(app);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        fm.closeSpeaker(app);
        assertFalse(audio.isSpeakerphoneOn());
        // closeSpeaker turns the speakerphone off but leaves the volume at its maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void kioskAndHome() {
        ComponentName kiosk = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        // Only the kiosk activity is registered, so it resolves. The absent one does not, which
        // makes enterSingleuseMode return false and start nothing.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(kiosk);
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();

        assertTrue(fm.enterKioskMode(app, window, kiosk.getPackageName(), kiosk.getClassName()));
        assertEquals(kiosk, shadowOf(app).getNextStartedActivity().getComponent());
        // The setting holds the flattened "package/class" form of the component.
        assertEquals(kiosk.flattenToString(), Settings.System.getString(cr, "kiosk_activity"));
        assertEquals("on", Settings.System.getString(cr, "kiosk_home"));
        assertFalse(fm.enterSingleuseMode(app, window, "com.example.absent", "com.example.absent.Main"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(fm.removeKioskSingleUserMode(app));
        // Removing the mode empties kiosk_activity and sets kiosk_home to "off".
        assertEquals("", Settings.System.getString(cr, "kiosk_activity"));
        assertEquals("off", Settings.System.getString(cr, "kiosk_home"));

        // Receivers see the setting already written when the broadcast arrives.
        List<String> seen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                seen.add(i.getAction() + "=" + Settings.System.getString(cr, "kiosk_home"));
            }
        };
        IntentFilter filter = new IntentFilter("com.mirerio.tomu.home.KIOSK_ON");
        filter.addAction("com.mirerio.tomu.home.KIOSK_OFF_HOME_INTENT");
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        assertTrue(fm.hideHomeButton(window));
        // Broadcasts are delivered on the main looper, so idling here lets the receiver read the
        // setting after hideHomeButton and before showHomeButton runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.showHomeButton(window));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.mirerio.tomu.home.KIOSK_ON=on", "com.mirerio.tomu.home.KIOSK_OFF_HOME_INTENT=off"), seen);
    }

    @Test
    public void toggleWiFi() {
        // Robolectric answers 1 for an authority nobody serves, where a device throws; a failing resolver stands for it.
        assertEquals(ConfigurationManager.ERROR_CODE, fm.toggleWiFi(null, true));
        // A null resolver gives ERROR_CODE. After HomeProviders.register, each call returns 1, and
        // the WifiManager state follows the value requested.
        HomeProviders.register();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertEquals(1, fm.toggleWiFi(cr, false));
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, fm.toggleWiFi(cr, true));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void openSettingPage() {
        String[] actions = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
                Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_DATE_SETTINGS, Settings.ACTION_DEVICE_INFO_SETTINGS};
        for (SettingPageType page : SettingPageType.values()) {
            fm.openSettingPage(app, page);
            Intent started = shadowOf(app).getNextStartedActivity();
            // getCode indexes the actions array, so the array's order has to match the page codes.
            assertEquals(actions[page.getCode()], started.getAction());
            // The flags must equal NEW_TASK together with CLEAR_TASK and nothing else.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        }
    }

    @Test
    public void bootLogoFromAssets() throws Exception {
        assertTrue(fm.setBootLogoFromAssets(app, "bootlogo.bmp"));
        // The asset is first copied to this cache file. Its trimmed text starts with "BM" and
        // matches what the stub wrote as the boot logo.
        File staged = new File(app.getCacheDir(), "boot-resource.fex");
        String asset = new String(Files.readAllBytes(staged.toPath())).trim();
        assertTrue(asset.startsWith("BM"));
        assertEquals(asset, DeviceShell.read("bootlogo"));
        // An empty asset name makes the call return false.
        assertFalse(fm.setBootLogoFromAssets(app, ""));
    }
}
