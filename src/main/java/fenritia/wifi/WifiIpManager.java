/*
 * Reads and writes the IP configuration of the saved Wi-Fi network that matches the current
 * connection, through hidden WifiConfiguration and IpConfiguration methods reached by reflection.
 * Both public methods first find the saved network whose SSID equals the connected SSID.
 * getIpConfig converts that network's IpConfiguration into the framework's IpConfig. setIpConfig
 * replaces it with one built by ReflectIpConfiguration, saves the network and reassociates so the
 * change takes effect.
 */
package fenritia.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mirerio.touchoneframework.network.IpAssignment;
import com.mirerio.touchoneframework.network.IpConfig;

import fenritia.reflect.ReflectIpConfiguration;
import fenritia.reflect.ReflectStaticIpConfig;

import java.lang.reflect.Method;
import java.util.List;

public final class WifiIpManager {
    public final WifiManager wifiManager;

    public WifiIpManager(Context context) {
        this.wifiManager = context.getSystemService(WifiManager.class);
    }

    public final IpConfig getIpConfig() {
        try {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            WifiConfiguration respectiveWifiConfig = null;
            if (wifiInfo != null) {
                List<WifiConfiguration> networks = this.wifiManager.getConfiguredNetworks();
                if (networks == null) { return null; }
                // SSIDs are compared exactly as returned, and the first saved network with an
                // equal SSID is taken, so two saved entries sharing an SSID resolve to the earlier
                // one.
                for (WifiConfiguration wifiConfig : networks) {
                    if (wifiInfo.getSSID().equals(wifiConfig.SSID)) {
                        respectiveWifiConfig = wifiConfig;
                        break;
                    }
                }
            }

            // Null means either no connection info or no saved network matched the connected SSID.
            if (respectiveWifiConfig == null) { return null; }

            Method getIpConfiguration = respectiveWifiConfig.getClass().getDeclaredMethod("getIpConfiguration");
            getIpConfiguration.setAccessible(true);
            Object ipConfiguration = getIpConfiguration.invoke(respectiveWifiConfig);

            Method getStaticIpConfiguration = Class.forName("android.net.IpConfiguration")
                .getDeclaredMethod("getStaticIpConfiguration");
            getStaticIpConfiguration.setAccessible(true);
            Object staticIpConfiguration = getStaticIpConfiguration.invoke(ipConfiguration);

            // The static part is converted only when present; otherwise the returned IpConfig
            // carries null for it.
            ReflectStaticIpConfig staticIpConfig = staticIpConfiguration == null ? null : new ReflectStaticIpConfig(staticIpConfiguration);
            return new IpConfig(
                    IpAssignment.valueOf(Class.forName("android.net.IpConfiguration")
                            .getDeclaredMethod("getIpAssignment")
                            .invoke(ipConfiguration)
                            .toString()),
                            staticIpConfig != null ? staticIpConfig.toStaticIpConfig() : null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void setIpConfig(IpConfig config) {
        try {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            WifiConfiguration respectiveWifiConfig = null;
            if (wifiInfo != null) {
                List<WifiConfiguration> networks = this.wifiManager.getConfiguredNetworks();
                if (networks == null) { return; }
                for (WifiConfiguration wifiConfig : networks) {
                    if (wifiInfo.getSSID().equals(wifiConfig.SSID)) {
                        respectiveWifiConfig = wifiConfig;
                        break;
                    }
                }
            }

            // Without a match the call returns silently, so the caller gets no sign that nothing
            // changed.
            if (respectiveWifiConfig == null) { return; }

            Method setIpConfiguration = respectiveWifiConfig.getClass()
                .getDeclaredMethod("setIpConfiguration", Class.forName("android.net.IpConfiguration"));
            setIpConfiguration.setAccessible(true);

            ReflectIpConfiguration reflectConfig = new ReflectIpConfiguration(config);
            setIpConfiguration.invoke(respectiveWifiConfig, reflectConfig.ipConfiguration);
            // Setting the field only changes the in-memory WifiConfiguration; updateNetwork saves
            // it and reassociate reconnects so the new addressing is applied.
            this.wifiManager.updateNetwork(respectiveWifiConfig);
            this.wifiManager.reassociate();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
 
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
