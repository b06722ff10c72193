/*
 * Wraps construction of the hidden android.net.LinkAddress from an address and prefix length,
 * exposing the raw object for StaticIpConfiguration's ipAddress field.
 */
package fenritia.reflect;

import java.lang.reflect.Constructor;
import java.net.InetAddress;

public final class ReflectLinkAddress {
    public final Object linkAddress;
    public static Class<?> loadLinkAddressClass() {
        try {
            return Class.forName("android.net.LinkAddress");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ReflectLinkAddress(InetAddress ipAddress, int networkPrefixLength) {
        try {
            Constructor<?> constructor = loadLinkAddressClass().getConstructor(InetAddress.class, int.class);
            constructor.setAccessible(true);
            this.linkAddress = constructor.newInstance(ipAddress, networkPrefixLength);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
