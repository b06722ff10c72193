/*
 * Enabling and disabling XMPP, chat messages that switch remote logging, signing in again, and
 * the message rules, against the real prosody that .ci/prosody starts (accounts
 * device/device-secret and admin/admin-secret on localhost; its certificate in the trust store
 * /etc/prosody/localhost-trust.p12 unless javax.net.ssl.trustStore says otherwise).
 */
package xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import app.xmpp.ConnectionCallback;
import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.log.LogcatUdpService;
import com.mirerio.touchoneframework.xmpp.service.XMPConnectionBroadcastReceiver;
import com.mirerio.touchoneframework.xmpp.service.XMPPService;
import com.mirerio.touchoneframework.xmpp.smack.SmackManager;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's application calls into .NET
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS reads javax.net.ssl.trustStore
public class XmppJobsTest {
  /**
   * setUp installs this as the device serial; messages carrying it verify, while those with
   * "WRONG" do not.
   */
  static final String SERIAL = "SN-XMPP-1";
  /**
   * The log destination passed to enableXMPP; the first test checks that SmackManager keeps it
   * unchanged.
   */
  static final String DEST = "localhost:5140";
  /**
   * The broadcast action that connectDevice sends and closedConnectionSignsInAgainAfterQuietPeriod
   * counts to detect a new sign-in.
   */
  static final String CONNECT = XMPConnectionBroadcastReceiver.Companion.getCONNECT_INTENT_ACTION();

  /**
   * Both are singletons shared by every test in the process, so tearDown must disconnect and clear
   * the blocked flag, or the next test would start connected or blocked.
   */
  private final SmackManager smack = SmackManager.instance;
  private final FenriTiaManager manager = FenriTiaManager.getInstance();
  private Application app;
  private ServiceController<XMPPService> service;

  @BeforeClass
  public static void trustProsody() {
    // A trust store given with -Djavax.net.ssl.trustStore is left alone; only when none is set are
    // the prosody path and its password set together.
    if (System.getProperty("javax.net.ssl.trustStore") == null) {
      System.setProperty("javax.net.ssl.trustStore", "/etc/prosody/localhost-trust.p12");
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ShadowBuild.setSerial(SERIAL);
  }

  @After
  public void tearDown() {
    // Disconnect first, then clear the blocked flag that the failure test may have set, then
    // destroy the service that connectDevice built.
    smack.disconnect();
    XMPConnectionBroadcastReceiver.Companion.isBlocked().set(false);
    if (service != null) {
      service.destroy();
    }
  }

  /**
   * Runs queued main-looper tasks on each pass, so callbacks posted there can make the condition
   * true; it polls every 20 ms and fails once 20 seconds have passed.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
    while (!condition.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.nanoTime() > end) {
        fail("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** enableXMPP, the service Android starts, and a CONNECT broadcast; returns once logged in. */
  private void connectDevice() throws InterruptedException {
    // The password is sent Base64 encoded without line breaks; the first test checks that
    // SmackManager holds it decoded.
    manager.enableXMPP(app, "device", Base64.encodeToString("device-secret".getBytes(), Base64.NO_WRAP), DEST, 3L);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(XMPPService.class.getName(), started.getComponent().getClassName());
    // The service is started by hand from the recorded intent, because Robolectric does not start
    // services itself.
    service = Robolectric.buildService(XMPPService.class, started).create().startCommand(0, 1);
    app.sendBroadcast(new Intent(CONNECT));
    // Returns only once the real server has accepted the login.
    await(() -> smack.connection != null && smack.connection.isAuthenticated());
  }

  private ConnectionCallback monitor() {
    // The callback of the live connection's listener; failureStoreRules calls it directly, so
    // messages reach the device without going through the server.
    return smack.connectionListener.callback;
  }

  private static String message(String serial, String action) {
    // Builds the JSON by concatenation with no escaping, so serial and action must contain no
    // quotes or backslashes.
    return "{\"serial\":\"" + serial + "\",\"action\":\"" + action + "\"}";
  }

  private String nextStartedClass() {
    Intent i = shadowOf(app).getNextStartedService();
    // Gives null once no started services are left to read.
    return i == null ? null : i.getComponent().getClassName();
  }

  @Test
  public void enableConnectsOverTlsAndDisableStopsAndDisconnects() throws Exception {
    // An empty password gives no service start.
    manager.enableXMPP(app, "device", "", DEST, 3L);
    assertNull(shadowOf(app).getNextStartedService());

    connectDevice();
    assertEquals("device", smack.userName);
    assertEquals("device-secret", smack.password);
    assertEquals(DEST, smack.logDestination);
    assertTrue(smack.connection.isSecureConnection());
    // The full JID is expected to be the account with resource touchone.
    assertEquals("device@localhost/touchone", smack.connection.getUser().toString());

    // Robolectric's ActivityManager reports no running services unless told, so XMPPService is
    // listed as running before disableXMPP is called.
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, XMPPService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(running));
    manager.disableXMPP(app);
    assertEquals(XMPPService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(smack.connection);
  }

  @Test
  public void chatMessagesSwitchRemoteLoggingAndFailuresBlockXmpp() throws Exception {
    connectDevice();
    // The admin account signs in on its own connection; xmpp.host and xmpp.port override localhost
    // and 5222.
    XMPPTCPConnection admin = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
        .setXmppDomain("localhost").setHost(System.getProperty("xmpp.host", "localhost"))
        .setPort(Integer.getInteger("xmpp.port", 5222))
        .setUsernameAndPassword("admin", "admin-secret").build());
    admin.connect().login();
    try {
      Chat chat = ChatManager.getInstanceFor(admin)
          .chatWith(JidCreate.entityBareFrom("device@localhost"));
      // Action "1" with the right serial is expected to start LogcatUdpService.
      chat.send(message(SERIAL, "1"));
      await(() -> LogcatUdpService.class.getName().equals(nextStartedClass()));

      // Drains stopped-service records left from earlier, so the wait below sees only the stop
      // caused by action "0".
      while (shadowOf(app).getNextStoppedService() != null) { }
      chat.send(message(SERIAL, "0"));
      await(() -> shadowOf(app).getNextStoppedService() != null);

      // Each of the first eleven wrong-serial messages adds one entry to the store; waiting for
      // size i keeps the sends and the counting in step.
      for (int i = 1; i <= 11; i++) {
        chat.send(message("WRONG", "1"));
        // The lambda needs an effectively final copy of i.
        int stored = i;
        await(() -> smack.mSuspicionMessageConcurrentHashMap.size() == stored);
      }
      chat.send(message("WRONG", "1")); // the twelfth: INVALIDATED_ATTEMPTS
      await(() -> XMPConnectionBroadcastReceiver.Companion.isBlocked().get());
      // Once the twelfth message has blocked XMPP, the connection is expected to be dropped.
      assertNull(smack.connection);
    } finally {
      admin.disconnect();
    }
  }

  @Test
  public void closedConnectionSignsInAgainAfterQuietPeriod() throws Exception {
    connectDevice();
    // Clears earlier broadcasts, so the check below counts only CONNECT intents sent after the
    // close.
    shadowOf(app).clearBroadcastIntents();
    XMPPTCPConnection closed = smack.connection;
    closed.disconnect(); // closed; the listener stays registered
    shadowOf(Looper.getMainLooper()).idle();
    // At 59 seconds after the close, no CONNECT has been sent and the closed connection is still
    // the current one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
    assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> CONNECT.equals(i.getAction())));
    assertSame(closed, smack.connection);
    // Two more seconds pass the 60-second mark, so a reconnect follows and a new, signed-in
    // connection replaces the closed one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    await(() -> smack.connection != closed && smack.connection.isAuthenticated());
  }

  @Test
  public void failureStoreRules() throws Exception {
    connectDevice();
    ConnectionCallback monitor = monitor();
    // Pads the wrong-serial message to at least 250 characters; the store is expected to keep only
    // its first 100.
    StringBuilder longMessage = new StringBuilder("{\"serial\":\"WRONG\",\"pad\":\"");
    while (longMessage.length() < 250) {
      longMessage.append('x');
    }
    monitor.deliverMessage(longMessage.toString());
    assertEquals(longMessage.substring(0, 100),
        smack.mSuspicionMessageConcurrentHashMap.values().iterator().next());
    // A verified message clears the store (and, "abc" being no byte, switches logging off).
    shadowOf(app).clearStartedServices();
    monitor.deliverMessage(message(SERIAL, "abc"));
    assertTrue(smack.mSuspicionMessageConcurrentHashMap.isEmpty());
    // Since "abc" starts nothing, no start intent is recorded, while the store is still emptied.
    assertNull(shadowOf(app).getNextStartedService());
    // While blocked, messages are dropped: no logging change, nothing stored.
    XMPConnectionBroadcastReceiver.Companion.isBlocked().set(true);
    monitor.deliverMessage(message(SERIAL, "1"));
    monitor.deliverMessage(message("WRONG", "1"));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(smack.mSuspicionMessageConcurrentHashMap.isEmpty());
  }
}
