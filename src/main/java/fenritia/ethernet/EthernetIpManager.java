/*
 * Reads and writes the IP configuration of the first available Ethernet interface through the
 * hidden EthernetManager service, reached by reflection. getIpConfig turns that interface's
 * IpConfiguration into the framework's IpConfig, using ReflectStaticIpConfig for any static part.
 * setIpConfig builds a hidden IpConfiguration with ReflectIpConfiguration and applies it on a new
 * background thread.
 */
package fenritia.ethernet;

import android.content.Context;

import com.mirerio.touchoneframework.network.IpAssignment;
import com.mirerio.touchoneframework.network.IpConfig;

import fenritia.reflect.ReflectIpConfiguration;
import fenritia.reflect.ReflectStaticIpConfig;

import java.lang.reflect.Method;

public final class EthernetIpManager {
    /**
     * Held as Object because its class is hidden; every call on it goes through reflection.
     */
    public final Object ethernetManager;

    public EthernetIpManager(Context context) {
        this.ethernetManager = context.getSystemService("ethernet");
    }

    public final IpConfig getIpConfig() {
        try {
            String[] ifaces = (String[])Class.forName("android.net.EthernetManager")
                .getDeclaredMethod("getAvailableInterfaces").invoke(ethernetManager);
            // With no interface the method returns null rather than throwing, and when several
            // exist only the first is ever examined.
            if (ifaces == null || ifaces.length < 1) {
                return null;
            }
            Object ipConfiguration = Class.forName("android.net.EthernetManager")
                .getDeclaredMethod("getConfiguration", String.class)
                .invoke(ethernetManager, ifaces[0]);

            Method getStaticIpConfiguration = Class.forName("android.net.IpConfiguration").getDeclaredMethod("getStaticIpConfiguration");
            getStaticIpConfiguration.setAccessible(true);
            Object staticIpConfiguration = getStaticIpConfiguration.invoke(ipConfiguration);

            // When the hidden configuration has no static part, the IpConfig built below carries
            // null for it.
            ReflectStaticIpConfig staticIpConfig = staticIpConfiguration == null ? null : new ReflectStaticIpConfig(staticIpConfiguration);
            // The hidden enum's name is mapped onto the framework IpAssignment by valueOf, which
            // throws if the framework enum lacks that name.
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
            String[] ifaces = (String[])Class.forName("android.net.EthernetManager")
                .getDeclaredMethod("getAvailableInterfaces").invoke(this.ethernetManager);
            // Unlike getIpConfig, a missing interface is an error here.
            if (ifaces == null || ifaces.length < 1) {
                throw new IllegalStateException("No ethernet interface detected");
            }
            final ReflectIpConfiguration ipConfiguration = new ReflectIpConfiguration(config);

            final Method setConfiguration = Class.forName("android.net.EthernetManager")
                .getDeclaredMethod("setConfiguration", String.class, Class.forName("android.net.IpConfiguration"));
            // The system call runs on its own thread, so this method returns before the change is
            // applied, and failures there are only printed, never thrown to the caller.
            new Thread(() -> {
                try {
                    setConfiguration.invoke(ethernetManager, ifaces[0], ipConfiguration.ipConfiguration);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }).start();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
 
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
