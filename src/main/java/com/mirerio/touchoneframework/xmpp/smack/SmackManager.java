/*
 * Manages a single shared XMPP-over-TCP connection through Smack, built on XmppConnector.
 * setupConnection wraps a message handler in an XmppConnectionMonitor and passes it to the
 * inherited connect. connectServer opens a connection that requires TLS, then registers the event
 * forwarder, automatic reconnection and a chat listener that pushes each message body to the
 * monitor. Messages that verify against the device serial turn log capture on or off. Failed
 * messages are stored in shortened form, and once more than ten are held the store is broadcast.
 * cancel removes the listeners, drops the connection and chat manager, and empties the store.
 */
package com.mirerio.touchoneframework.xmpp.smack;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mirerio.touchoneframework.xmpp.service.XMPConnectionBroadcastReceiver;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.xmpp.ConnectionCallback;
import app.xmpp.XmppConnector;

import codec.DeviceSettings;
import codec.Verifier;

import fenritia.logging.LogcatController;

import xmpp.reconnect.XmppConnectionMonitor;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.xml.XmlPullParserFactory;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.parts.Resourcepart;

public class SmackManager extends XmppConnector {

  public final String logTag = "SmackManager";
  /**
   * Set only at the end of connectServer, so a failed attempt never stores a half-set-up
   * connection; cancel sets it back to null.
   */
  public XMPPTCPConnection connection;
  public ChatManager chatManager;
  public ConnectionEventForwarder connectionListener;
  public IncomingChatMessageListener incomingChatListener;
  public String userName = "";

  public static final SmackManager instance = new SmackManager();
  public String password = "";
  public String logDestination = "";
  /**
   * Keys are arrival times in milliseconds and values are the first 100 characters of messages
   * that failed verification; two failures in the same millisecond share a key, and the later one
   * replaces the earlier.
   */
  public final ConcurrentHashMap<Long, String> mSuspicionMessageConcurrentHashMap = new ConcurrentHashMap<>();

  public SmackManager() {
  }

  @Override
  public void login(String username, String password) {
    try {
      // Does nothing when there is no connection; login failures come back wrapped in
      // RuntimeException.
      if (connection != null) {
        connection.login(username, password);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void disconnect() {
    Log.i(logTag, "reset");
    cancel();
  }

  @Override
  public void cancel() {
    if (connection != null) {
      // Disconnects before removing listeners. The connection listener is removed by reference, so
      // connectionListener must still hold the one added in connectServer.
      connection.disconnect();
      connection.removeAllStanzaAcknowledgedListeners();
      connection.removeAllRequestAckPredicates();
      connection.removeAllStanzaIdAcknowledgedListeners();
      connection.removeConnectionListener(connectionListener);
      connection = null;
    }
    if (chatManager != null) {
      if (incomingChatListener != null) {
        chatManager.removeIncomingListener(incomingChatListener);
      }
      chatManager = null;
    }
    // Emptying the store means the count of failed messages restarts from zero after every cancel
    // or disconnect.
    mSuspicionMessageConcurrentHashMap.clear();
    super.cancel();
  }

  public void setupConnection(Context context, String username, String password) {
    Log.i(logTag, "setupConnection");
    Function1<String, Unit> listener = new Function1<String, Unit>() {
      @Override
      public Unit invoke(String message) {
        // While the receiver reports a block, messages are dropped before verification, so they
        // neither change logging nor count as failures.
        if (XMPConnectionBroadcastReceiver.Companion.isBlocked().get()) {
          Log.i(logTag, "is blocked ");
          return Unit.INSTANCE;
        }
        // Only messages verified against the device serial may change the logging setup
        byte isLoggable = -1;
        boolean success = Verifier.verify(DeviceSettings.getProperty(context, "serial"), message);
        if (success) {
          try {
            String loggerParamAction = new JSONObject(message).getString("action");
            // The action field must parse as a byte; if it is missing or not a number, isLoggable
            // stays -1, so logging is switched off rather than left alone.
            isLoggable = Byte.parseByte(loggerParamAction);
          } catch (Exception e) {
            e.printStackTrace();
          }
          // A verified message clears all stored failures, so the count toward the broadcast
          // restarts.
          mSuspicionMessageConcurrentHashMap.clear();
          if (TextUtils.isEmpty(SmackManager.this.logDestination)) {
            Log.i(logTag, "Log destination is not valid.");
          } else {
            // Any action above zero enables logging, for example "1" or "5"; "0" and negative
            // values disable it.
            LogcatController.configureLogcatService(context, isLoggable > 0,
                SmackManager.this.logDestination);
          }
        } else {
          Log.i(logTag, "validateAndExecuteMessage invalidated " + "mSuspicionMessageConcurrentHashMap size: " + mSuspicionMessageConcurrentHashMap.size());
          // The size is checked before storing, so the broadcast fires on a failure that arrives
          // while eleven entries are held. That failure is not stored and the map is not cleared,
          // so every later failure broadcasts again.
          if (mSuspicionMessageConcurrentHashMap.size() > 10) {
            Intent intent = new Intent(context, XMPConnectionBroadcastReceiver.class);
            intent.setAction(XMPConnectionBroadcastReceiver.Companion.getINVALIDATED_ATTEMPTS_INTENT_ACTION());
            // The whole map is sent as a Serializable extra under the key "data".
            intent.putExtra("data", mSuspicionMessageConcurrentHashMap);
            context.sendBroadcast(intent);
            return Unit.INSTANCE;
          } else {
            // Keeps at most 100 characters, so a 250-character message keeps only its first 100.
            mSuspicionMessageConcurrentHashMap.put(System.currentTimeMillis(),
                message.substring(0, Math.min(message.length(), 100)));
          }
        }
        return Unit.INSTANCE;
      }
    };

    // ConnectionEventForwarder and the chat listener cast the callback to this monitor type, so
    // passing another ConnectionCallback would break those casts.
    ConnectionCallback callback = new XmppConnectionMonitor(context, listener);
    connect(context, callback, username, password);
  }

  public void addChatListener(XMPPTCPConnection conn,
      ConnectionCallback callback) {
    // Replaces any earlier listener reference, so cancel can remove only the most recent one.
    incomingChatListener = new IncomingChatMessageListener() {

      @Override
      public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {

        if (callback != null) {
          // A message without a body yields null, which is passed on unchanged.
          String msg = message.getBody();
          ((XmppConnectionMonitor) callback).deliverMessage(msg);
        }
      }
    };

    // ChatManager is per connection, so this field always refers to the manager of the connection
    // being set up.
    chatManager = ChatManager.getInstanceFor(conn);
    chatManager.addIncomingListener(incomingChatListener);
  }

  @Override
  public void connectServer(Context context, String server, String hostName,
      int port, String resource, int connectWaitTime, ConnectionCallback callback) {

    try {
      // Let Smack's XML parser factory be found through this thread's class loader
      Thread.currentThread().setContextClassLoader(XmlPullParserFactory.class.getClassLoader());
      AndroidSmackInitializer.initialize(context);

      // Requires TLS, resolves hostName by a lookup, and converts the connect timeout from
      // seconds; for example, connectWaitTime 15 becomes 15000 ms.
      XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
          .setXmppDomain(server)
          .setHostAddress(InetAddress.getByName(hostName))
          .setPort(port)
          .setResource(Resourcepart.from(resource))
          .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
          .setCompressionEnabled(false)
          .setConnectTimeout(connectWaitTime * 1000)
          .build();

      // Sets a global default, so rosters created afterwards leave incoming subscription requests
      // for manual handling.
      Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

      XMPPTCPConnection conn = new XMPPTCPConnection(config);
      // The connection is made before any listener is added, so the forwarder does not see this
      // first connect; only later events, including reconnects, reach it.
      conn.connect();

	//Set up the listener

      connectionListener = new ConnectionEventForwarder(callback);
      conn.addConnectionListener(connectionListener);

      ReconnectionManager rm = ReconnectionManager.getInstanceFor(conn);
      // Smack handles reconnection after unexpected drops; the explicit disconnect in cancel is
      // not retried.
      rm.enableAutomaticReconnection();

      addChatListener(conn, callback);

      connection = conn;

    } catch (Throwable t) {
      // Any failure, including checked ones such as IOException, reaches the caller unchanged, and
      // the connection field keeps its previous value.
      throw rethrow(t);
    }

  }

  // Rethrows the throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and converts nothing, so the throw statement in connectServer is never
    // reached.
    throw (T) thrown;
  }
}
