/*
 * Smack connection listener that only logs the connecting, connected and authenticated events. It
 * passes close and close-on-error events to the callback, which must then be an
 * XmppConnectionMonitor, or the cast throws ClassCastException. A null callback makes every event
 * a no-op.
 */
package com.mirerio.touchoneframework.xmpp.smack;

import android.util.Log;

import app.xmpp.ConnectionCallback;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

import xmpp.reconnect.XmppConnectionMonitor;

public final class ConnectionEventForwarder implements ConnectionListener {

    public final ConnectionCallback callback;

    public ConnectionEventForwarder(ConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void connected(XMPPConnection connection) {
        if (callback != null) {
            Log.i("XMPP::", "onConnected");
        }
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        if (callback != null) {
            Log.i("XMPP::", "onAuthenticated");
        }
    }

    @Override
    public void connectionClosed() {
        if (callback != null) {
            ((XmppConnectionMonitor) callback).notifyConnectionClosed();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // The exception is wrapped in a RuntimeException before it is reported, so the real error
        // is the cause.
        if (callback != null) {
            ((XmppConnectionMonitor) callback).reportError(new RuntimeException(e));
        }
    }

    @Override
    public void connecting(XMPPConnection connection) {
        if (callback != null) {
            Log.i("XMPP::", "onConnecting");
        }
    }
}
