/*
 * Receives what happens on an XMPP connection: errors (wrapped in RuntimeException), a closed
 * connection, and the body of each incoming chat message.
 */
package app.xmpp;

public interface ConnectionCallback {

  void reportError(RuntimeException e);

  void notifyConnectionClosed();

  void deliverMessage(String message);
}
