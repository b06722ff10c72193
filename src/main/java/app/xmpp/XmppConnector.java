/*
 * Base of the XMPP connection managers. connect runs one attempt at a time on a worker thread:
 * connectServer opens the connection to the server named by the settings below, then login signs
 * in with the given user name and password. A failed attempt is reported to the callback as a
 * RuntimeException. While an attempt is running, or while the connection it logged in on is still
 * authenticated, further connect calls are ignored; once that connection is closed, the next
 * connect signs in again on a new one.
 *
 * Settings (system properties): xmpp.host (server address, default localhost), xmpp.port
 * (default 5222), xmpp.domain (XMPP domain, default localhost).
 */
package app.xmpp;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;

public abstract class XmppConnector {

  /** Resource the device signs in under. */
  public static final String RESOURCE = "touchone";
  /** Seconds to wait for the server to answer. */
  public static final int CONNECT_WAIT_TIME = 15;

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Future<?> attempt;
  /** Counts connects and cancels, so an attempt cancelled while it runs is not taken as logged in. */
  private int generation;
  /** The connection the last attempt logged in on; null before that and after cancel. */
  private XMPPConnection loggedIn;

  public abstract void connectServer(Context context, String server, String hostName, int port,
      String resource, int connectWaitTime, ConnectionCallback callback);

  public void login(String username, String password) {
  }

  public void disconnect() {
    cancel();
  }

  public synchronized void cancel() {
    if (attempt != null) {
      attempt.cancel(true);
      attempt = null;
    }
    generation++;
    loggedIn = null;
  }

  public synchronized void connect(final Context context, final ConnectionCallback callback,
      final String username, final String password) {
    if ((loggedIn != null && loggedIn.isAuthenticated()) || (attempt != null && !attempt.isDone())) {
      Log.i("XmppConnector", "connect skipped: already connected or connecting");
      return;
    }
    final String domain = System.getProperty("xmpp.domain", "localhost");
    final String host = System.getProperty("xmpp.host", "localhost");
    final int port = Integer.getInteger("xmpp.port", 5222);
    final int current = ++generation;
    attempt = worker.submit(() -> {
      // Smack tells of every connection it creates: keep the one connectServer makes on this thread.
      Thread self = Thread.currentThread();
      AtomicReference<XMPPConnection> made = new AtomicReference<>();
      ConnectionCreationListener onCreated = c -> {
        if (Thread.currentThread() == self) {
          made.set(c);
        }
      };
      XMPPConnectionRegistry.addConnectionCreationListener(onCreated);
      try {
        connectServer(context, domain, host, port, RESOURCE, CONNECT_WAIT_TIME, callback);
        login(username, password);
        synchronized (this) {
          loggedIn = current == generation ? made.get() : null;
        }
      } catch (Exception e) {
        Log.i("XmppConnector", "connect failed: " + e);
        callback.reportError(e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e));
      } finally {
        XMPPConnectionRegistry.removeConnectionCreationListener(onCreated);
      }
    });
  }
}
