/*
 * Tests the manager's time, time zone, locale and IP-configuration calls under Robolectric.
 * HomeProviders are registered before each test, and the JVM's default time zone is restored after
 * each one because several calls change it. Two nested shadows make the WifiManager's
 * saved-network list and the EthernetManager's interface list null, and one test uses them to
 * cover missing lists.
 */
package device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.net.EthernetManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.datetime.TimeZoneRegion;
import com.mirerio.touchoneframework.network.IpAssignment;
import com.mirerio.touchoneframework.network.IpConfig;
import com.mirerio.touchoneframework.network.NetworkConfigAdapter;
import com.mirerio.touchoneframework.network.StaticIpConfig;

import config.ConfigurationManager;
import ethernet.NoEthernetService;
import fenritia.ethernet.EthernetIpManager;
import fenritia.wifi.WifiIpManager;
import home.HomeProviders;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the manifest's application calls into the .NET runtime
public class DeviceTimeLocaleNetworkTest {
    private final FenriTiaManager fm = FenriTiaManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * The default zone is captured when JUnit builds the instance for each test, which happens
     * before the test changes it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        HomeProviders.register();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void time() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Kolkata is five and a half hours ahead, and getTimeZoneInt gives 5, dropping the half
        // hour.
        assertEquals(5, fm.getTimeZoneInt());
        // "ZZZZ" is "GMT+05:30" on Android (ICU) and "+0530" on the JVM's SimpleDateFormat.
        assertTrue(fm.getDisplayTimeZone().matches("(GMT)?\\+05:?30"));
        // Los Angeles gives -8 in winter (-0800) and in summer (-0700, less one for daylight time).
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        assertEquals(-8, fm.getTimeZoneInt());
        assertTrue(fm.getDisplayTimeZone().matches("(GMT)?-0[78]:?00 Pacific (Daylight|Standard) Time"));

        // If no region has the code JP, get() throws NoSuchElementException and the test fails.
        TimeZoneRegion japan = fm.getTimeZoneRegions(app).stream().filter(r -> r.getCountryCode().equals("JP")).findFirst().get();
        assertEquals("Japan", japan.getName());
        assertEquals("Asia/Tokyo", japan.getTimeZones().get(0).getID());

        fm.setNtpServer(app, "ntp.example.test");
        assertEquals("ntp.example.test", fm.getNtpServer(cr));
        fm.setTimeZone(app, "Asia/Tokyo");
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        // The month is passed as 5 and read back as MONTH + 1 = 5, so setDateTime takes a
        // one-based month, while Calendar counts months from zero.
        fm.setDateTime(app, 2031, 5, 6, 7, 8, 9);
        Calendar now = Calendar.getInstance();
        // The time is read from Robolectric's controlled clock, because that clock is the one
        // setDateTime sets.
        now.setTimeInMillis(ShadowSystem.currentTimeMillis());
        assertEquals("2031-5-6 7:8:9", now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH)
                + " " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND));

        assertTrue(fm.getUseAutoTime(cr)); // unset means automatic
        assertTrue(fm.getUseAutoTimeZone(cr));
        fm.setUseAutoTime(app, false);
        fm.setUseAutoTimeZone(app, false);
        assertFalse(fm.getUseAutoTime(cr));
        assertFalse(fm.getUseAutoTimeZone(cr));
        fm.setUseAutoTimeZone(app, true);
        // Turning automatic time zone back on reads back as true.
        assertTrue(fm.getUseAutoTimeZone(cr));
    }

    @Test
    public void locale() {
        // With no locale stored, the tag is an empty string.
        assertEquals("", fm.getDeviceLocaleLanguageTag(cr));
        assertEquals(1, fm.setDeviceLocale(cr, Locale.US));
        assertEquals("en-US", fm.getDeviceLocaleLanguageTag(cr));
        // An unknown locale is rejected with ERROR_CODE, and the tag stored before it stays
        // unchanged.
        assertEquals(ConfigurationManager.ERROR_CODE, fm.setDeviceLocale(cr, new Locale("xx", "QQ")));
        assertEquals("en-US", fm.getDeviceLocaleLanguageTag(cr));
    }

    @Test
    public void wifiAndEthernetIpConfig() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration saved = new WifiConfiguration();
        // The saved network keeps its SSID in quotes, while the connection info reports it without
        // quotes. The configuration is still found, so the lookup matches the two forms.
        saved.SSID = "\"office\"";
        wifi.addNetwork(saved);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(wifi).setConnectionInfo(info);

        // With NoEthernetService registered, getEthernetIpConfig returns null, as asserted at the
        // end.
        NoEthernetService.register();
        NetworkConfigAdapter adapter = fm.getNetworkConfigAdapter(app);
        ArrayList<InetAddress> dns = new ArrayList<>(List.of(InetAddress.getByName("192.0.2.53")));
        // Sets a static address with prefix length 24, a gateway and one DNS server, all of which
        // are read back field by field.
        adapter.setWifiIpConfig(new IpConfig(IpAssignment.STATIC,
                new StaticIpConfig(InetAddress.getByName("192.0.2.10"), 24, InetAddress.getByName("192.0.2.1"), dns)));
        IpConfig read = adapter.getWifiIpConfig();
        assertEquals(IpAssignment.STATIC, read.ipAssignment);
        assertEquals(InetAddress.getByName("192.0.2.10"), read.staticIpConfig.ipAddress);
        assertEquals(24, read.staticIpConfig.networkPrefixLength);
        assertEquals(InetAddress.getByName("192.0.2.1"), read.staticIpConfig.gateway);
        assertEquals(dns, read.staticIpConfig.dnsServers);

        // After switching to DHCP with a null static part, the static fields read back as null
        // rather than keeping the earlier values.
        adapter.setWifiIpConfig(new IpConfig(IpAssignment.DHCP, null));
        read = adapter.getWifiIpConfig();
        assertEquals(IpAssignment.DHCP, read.ipAssignment);
        assertNull(read.staticIpConfig);

        assertNull(adapter.getEthernetIpConfig());
    }

    /** Wi-Fi that gives no saved-network list, as while it is turned off. */
    @Implements(WifiManager.class)
    public static class NoSavedNetworkList extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // Returns null, not an empty list.
            return null;
        }
    }

    /** Ethernet that gives no interface list. */
    @Implements(EthernetManager.class)
    public static class NoInterfaceList {
        @Implementation
        protected String[] getAvailableInterfaces() {
            return null;
        }
    }

    @Test
    @Config(shadows = {NoSavedNetworkList.class, NoInterfaceList.class})
    public void ipConfigWithoutNetworkOrInterfaceListIsNull() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // With null lists, getIpConfig gives null. The setIpConfig call has no assertion, so the
        // test passes as long as it does not throw.
        WifiIpManager wifi = new WifiIpManager(app);
        assertNull(wifi.getIpConfig());
        wifi.setIpConfig(new IpConfig(IpAssignment.DHCP, null));

        NoEthernetService.register();
        assertNull(new EthernetIpManager(app).getIpConfig());
    }
}
