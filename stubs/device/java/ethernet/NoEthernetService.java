/*
 * Stand-in for the device's "ethernet" system service on a device without an Ethernet port: it
 * lists no interfaces and knows no configuration. register() publishes it to Robolectric's
 * service manager, so EthernetManager can be got from a Context.
 */
package ethernet;

import android.net.IEthernetManager;
import android.net.IpConfiguration;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

public final class NoEthernetService implements IInterface {

    public static void register() {
        ShadowServiceManager.addBinderService("ethernet", IEthernetManager.class, new NoEthernetService());
    }

    public String[] getAvailableInterfaces() {
        return new String[0];
    }

    public List<String> getInterfaceList() {
        return Collections.emptyList();
    }

    public boolean isAvailable(String iface) {
        return false;
    }

    public IpConfiguration getConfiguration(String iface) {
        throw new IllegalArgumentException("no such interface: " + iface);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
