/*
 * FenriTiaManager.setRemoteLog starts LogcatUdpService with the destination, whose device log
 * lines (stubs/bin/logcat) arrive at a UDP socket here; false stops it; without READ_LOGS nothing starts.
 */
package xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.log.LogcatUdpService;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's application calls into .NET
public class RemoteLogJobTest {

  /** The device log buffer that stubs/bin/logcat prints. */
  static File logBuffer() {
    // Because + binds tighter than ?:, LOGCAT_FILE is used as the whole path; without it the path
    // is TMPDIR (or /tmp) plus /logcat.log, e.g. TMPDIR=/var/t gives /var/t/logcat.log.
    String file = System.getenv("LOGCAT_FILE");
    String tmp = System.getenv("TMPDIR");
    return new File(file != null ? file : (tmp != null ? tmp : "/tmp") + "/logcat.log");
  }

  @Test
  public void remoteLogForwardsDeviceLogOverUdpAndStops() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    FenriTiaManager manager = FenriTiaManager.getInstance();
    // Port 0 lets the OS pick a free port; try-with-resources closes the socket even when an
    // assertion fails.
    try (DatagramSocket udp = new DatagramSocket(0)) {
      // With no timeout, receive would block forever if the entry never arrived; with it, receive
      // throws after 15 seconds and the test fails.
      udp.setSoTimeout(15000);
      String destination = "localhost:" + udp.getLocalPort();

      // The nanoTime suffix makes the line unique, so a line left over from an earlier run cannot
      // satisfy the loop below.
      String entry = "12-18 04:00:00.000 I/Remote( 42): line " + System.nanoTime();
      // Files.write with no options creates the file or truncates it, so the buffer holds only
      // this one line.
      Files.write(logBuffer().toPath(), (entry + "\n").getBytes(StandardCharsets.UTF_8));
      manager.setRemoteLog(app, true, destination);
      // Robolectric records the start intent instead of running the service, so the service is
      // built from that intent on the next line.
      Intent started = shadowOf(app).getNextStartedService();
      assertEquals(LogcatUdpService.class.getName(), started.getComponent().getClassName());
      assertEquals(destination, started.getStringExtra("logDestination"));
      // Runs onCreate and then onStartCommand with flags 0 and start id 1, as Android would after
      // startService.
      ServiceController<LogcatUdpService> service =
          Robolectric.buildService(LogcatUdpService.class, started).create().startCommand(0, 1);

      // One 4096-byte buffer is reused; a longer datagram would be cut to its first 4096 bytes and
      // would not equal entry.
      byte[] buf = new byte[4096];
      String got;
      do { // logcat's header line comes first
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        udp.receive(packet);
        got = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
      } while (!got.equals(entry));

      while (shadowOf(app).getNextStoppedService() != null) { } // the stop before every start
      manager.setRemoteLog(app, false, destination);
      assertEquals(LogcatUdpService.class.getName(),
          shadowOf(app).getNextStoppedService().getComponent().getClassName());
      service.destroy();
    }

    // Without READ_LOGS (not requested, so never granted) nothing starts.
    PackageInfo info = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName());
    for (int i = 0; i < info.requestedPermissions.length; i++) {
      if (Manifest.permission.READ_LOGS.equals(info.requestedPermissions[i])) {
        info.requestedPermissions[i] = null;
      }
    }
    manager.setRemoteLog(app, true, "localhost:9");
    // With READ_LOGS removed from the requested permissions, no start intent is recorded.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
