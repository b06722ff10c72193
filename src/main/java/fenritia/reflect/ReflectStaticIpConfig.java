/*
 * Converts between the framework's StaticIpConfig and the hidden android.net.StaticIpConfiguration
 * by reflection. The value constructors create an empty hidden object and fill its ipAddress,
 * gateway and dnsServers fields, packing address and prefix into one LinkAddress. The Object
 * constructor wraps an existing hidden instance, such as one read back from the system.
 * toStaticIpConfig reverses the mapping by reading those fields and the LinkAddress getters.
 */
package fenritia.reflect;

import com.mirerio.touchoneframework.network.StaticIpConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public final class ReflectStaticIpConfig {
    /**
     * Hidden StaticIpConfiguration instance, either created here or supplied by the caller.
     */
    public final Object staticIpConfiguration;
    public static Class<?> loadStaticIpConfigClass() {
        try {
            return Class.forName("android.net.StaticIpConfiguration");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    public ReflectStaticIpConfig(InetAddress ipAddress, int networkPrefixLength, InetAddress gateway, ArrayList<InetAddress> dnsServers) {
        try {
            Constructor<?> constructor = loadStaticIpConfigClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            this.staticIpConfiguration = constructor.newInstance();
            loadStaticIpConfigClass().getDeclaredField("ipAddress").set(staticIpConfiguration, new ReflectLinkAddress(ipAddress, networkPrefixLength).linkAddress);
            loadStaticIpConfigClass().getDeclaredField("gateway").set(staticIpConfiguration, gateway);
            // The DNS list is not replaced: the given servers are appended, in order, after
            // whatever the hidden object's own list already holds.
            ArrayList<InetAddress> dns = (ArrayList<InetAddress>)loadStaticIpConfigClass().getDeclaredField("dnsServers").get(staticIpConfiguration);
            dns.addAll(dnsServers);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ReflectStaticIpConfig(StaticIpConfig staticIpConfig) {
        this(staticIpConfig.ipAddress, staticIpConfig.networkPrefixLength, staticIpConfig.gateway,
            staticIpConfig.dnsServers);
    }

    /**
     * Wraps the given object without copying it, so later toStaticIpConfig calls read the live
     * hidden object.
     */
    public ReflectStaticIpConfig(Object staticIpConfiguration) {
        this.staticIpConfiguration = staticIpConfiguration;
    }

    @SuppressWarnings("unchecked")
    public StaticIpConfig toStaticIpConfig() {
        try {
            Field staticIpField = Class.forName("android.net.StaticIpConfiguration").getDeclaredField("ipAddress");
            staticIpField.setAccessible(true);
            Object linkAddress = staticIpField.get(staticIpConfiguration);

            Method getAddressMethod = Class.forName("android.net.LinkAddress").getDeclaredMethod("getAddress");
            getAddressMethod.setAccessible(true);
            InetAddress ipAddress = (InetAddress)getAddressMethod.invoke(linkAddress);

            staticIpField = Class.forName("android.net.StaticIpConfiguration").getDeclaredField("ipAddress");
            staticIpField.setAccessible(true);
            linkAddress = staticIpField.get(staticIpConfiguration);

            Method getNetworkPrefixLengthMethod = Class.forName("android.net.LinkAddress")
                .getDeclaredMethod("getNetworkPrefixLength");

            getNetworkPrefixLengthMethod.setAccessible(true);
            // Unboxes the Integer returned by invoke; the prefix comes from the same LinkAddress
            // as the address.
            int networkPrefixLength = (int)getNetworkPrefixLengthMethod.invoke(linkAddress);

            Field gatewayField = Class.forName("android.net.StaticIpConfiguration").getDeclaredField("gateway");
            gatewayField.setAccessible(true);
            InetAddress gateway = (InetAddress)gatewayField.get(staticIpConfiguration);

            Field dnsServersField = Class.forName("android.net.StaticIpConfiguration").getDeclaredField("dnsServers");
            dnsServersField.setAccessible(true);

            // The StaticIpConfig is handed the hidden object's own DNS list reference; this method
            // makes no copy of it.
            ArrayList<InetAddress> dnsServers = (ArrayList<InetAddress>)dnsServersField.get(staticIpConfiguration);
            return new StaticIpConfig(ipAddress, networkPrefixLength, gateway, dnsServers);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
