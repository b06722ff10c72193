/*
 * The rules under the XMPP jobs that need no server: message verification, the password
 * decoding, the reconnect debounce, and a failed connect leading to a reconnect request.
 */
package xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import codec.CredentialCodec;
import codec.Verifier;
import com.mirerio.touchoneframework.xmpp.service.XMPConnectionBroadcastReceiver;
import com.mirerio.touchoneframework.xmpp.smack.SmackManager;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import xmpp.reconnect.XmppConnectionMonitor;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's application calls into .NET
public class XmppRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());

  /**
   * Counts the CONNECT intents the application has broadcast so far, as Robolectric recorded them.
   */
  private long connectBroadcasts() {
    String connect = XMPConnectionBroadcastReceiver.Companion.getCONNECT_INTENT_ACTION();
    return shadowOf(app).getBroadcastIntents().stream().filter(i -> connect.equals(i.getAction())).count();
  }

  @Test
  public void messageVerifiesOnlyAgainstTheDeviceSerial() {
    assertTrue(Verifier.verify("SN1", "{\"serial\":\"SN1\",\"action\":\"1\"}"));
    assertFalse(Verifier.verify("SN1", "{\"serial\":\"SN2\",\"action\":\"1\"}"));
    assertFalse(Verifier.verify("SN1", "{\"action\":\"1\"}"));
    assertFalse(Verifier.verify("SN1", "SN1"));
    // An empty serial never verifies, even when the message carries the same empty serial; the
    // same holds for "unknown" on the next line.
    assertFalse(Verifier.verify("", "{\"serial\":\"\",\"action\":\"1\"}"));
    assertFalse(Verifier.verify("unknown", "{\"serial\":\"unknown\",\"action\":\"1\"}"));
    // A null message is rejected without throwing.
    assertFalse(Verifier.verify("SN1", null));
  }

  @Test
  public void passwordArrivesBase64Encoded() {
    assertEquals("s3cret", CredentialCodec.decode(Base64.encodeToString("s3cret".getBytes(), Base64.NO_WRAP)));
    // A null input and input that is not Base64 both decode to an empty string.
    assertEquals("", CredentialCodec.decode(null));
    assertEquals("", CredentialCodec.decode("%%%"));
  }

  @Test
  public void reconnectWaitsForSixtyQuietSeconds() {
    // The Kotlin callback must return Unit, so the Java lambda returns Unit.INSTANCE.
    XmppConnectionMonitor monitor = new XmppConnectionMonitor(app, m -> kotlin.Unit.INSTANCE);
    main.idle(); // the collector subscribes
    monitor.reportError(new RuntimeException("lost"));
    main.idle();
    main.idleFor(Duration.ofSeconds(30));
    // Worked timing: the error comes at t=0 and the close at t=30, which restarts the wait. At
    // t=89 no CONNECT has been sent yet; at t=91, past t=30+60, exactly one has been sent.
    monitor.notifyConnectionClosed(); // restarts the wait
    main.idle();
    main.idleFor(Duration.ofSeconds(59));
    assertEquals(0, connectBroadcasts());
    main.idleFor(Duration.ofSeconds(2));
    assertEquals(1, connectBroadcasts());
  }

  @Test
  public void failedConnectIsReportedAndRetriedAfterQuietPeriod() throws Exception {
    int closedPort;
    // Takes a port from the OS and releases it, so the connect to that port finds no listener from
    // this test and is refused.
    try (ServerSocket s = new ServerSocket(0)) {
      closedPort = s.getLocalPort();
    }
    // Keeps any earlier xmpp.port so the finally block can put it back or clear it.
    String before = System.getProperty("xmpp.port");
    System.setProperty("xmpp.port", String.valueOf(closedPort));
    try {
      SmackManager.instance.setupConnection(app, "device", "device-secret");
      main.idle(); // the collector subscribes
      // The refused connect is reported from the worker thread onto the main looper.
      XmppJobsTest.await(() -> !main.isIdle() || main.getNextScheduledTaskTime().toMillis() > 0);
      // Sixty-one seconds pass the 60-second quiet period after the reported failure, so exactly
      // one CONNECT broadcast follows.
      main.idleFor(Duration.ofSeconds(61));
      assertEquals(1, connectBroadcasts());
    } finally {
      SmackManager.instance.disconnect();
      // Restores the property, so later tests in this JVM reach the real server port again.
      if (before == null) System.clearProperty("xmpp.port"); else System.setProperty("xmpp.port", before);
    }
  }
}
