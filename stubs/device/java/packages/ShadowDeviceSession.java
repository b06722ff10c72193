/*
 * Stand-in for the device's package installer sessions (a Robolectric shadow, used with
 * @Config(shadows = ShadowDeviceSession.class)). Robolectric keeps a session only in memory; the
 * device keeps its files where `pm install-commit ID` finds them. Each APK written into session ID
 * is also written to $DEVICE_STATE_DIR/sessions/ID/NAME (default ${TMPDIR:-/tmp}/device-state),
 * the directory the stubs/bin/pm stand-in commits from. commit installs the session as the device
 * does, by running `pm install-commit ID`, and sends the status receiver the session id, the status
 * and pm's reply. Everything else stays Robolectric's.
 */
package packages;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import codec.ShellCommands;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowDeviceSession extends ShadowPackageInstaller.ShadowSession {

    public static File stateDir() {
        String dir = System.getenv("DEVICE_STATE_DIR");
        if (dir == null) {
            String tmp = System.getenv("TMPDIR");
            dir = (tmp == null ? "/tmp" : tmp) + "/device-state";
        }
        return new File(dir);
    }

    @Override
    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        final OutputStream inMemory = super.openWrite(name, offsetBytes, lengthBytes);
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        File dir = new File(stateDir(), "sessions/" + sessionId);
        dir.mkdirs();
        return new FilterOutputStream(new FileOutputStream(new File(dir, name))) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                inMemory.close();
            }
        };
    }

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        try {
            ShellCommands.ExecResult pm = ShellCommands.exec("pm install-commit " + sessionId, false);
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                    .putExtra(PackageInstaller.EXTRA_STATUS,
                            pm.exitCode == 0 ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, pm.exitCode == 0 ? pm.output : pm.error),
                    null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }
}
