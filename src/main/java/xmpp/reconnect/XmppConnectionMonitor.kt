/*
 * Forwards incoming messages to the supplied handler and turns errors and closures into delayed
 * reconnect requests. Both failure callbacks emit into one shared flow from a main-thread scope. A
 * collector started at construction debounces that flow, so only the last event of a burst, after
 * 60 seconds of quiet, broadcasts a connect request.
 */
package xmpp.reconnect

import android.content.Context
import android.content.Intent
import android.util.Log
import app.xmpp.ConnectionCallback
import com.mirerio.touchoneframework.xmpp.service.XMPConnectionBroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class XmppConnectionMonitor(
    context: Context,
    private val onMessageReceive: (message: String) -> Unit
) : ConnectionCallback {

    private val appContext = context
    /**
     * Each new event within 60000 ms restarts the wait, so repeated failures keep postponing the
     * reconnect.
     */
    private val reconnectDelayMillis = 60000L
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Has no replay, so events emitted before the collector subscribes are lost.
     */
    private val exceptionFlow = MutableSharedFlow<Exception?>()

    init {
        // Reconnect once errors and closures have settled for the debounce period
        scope.launch {
            exceptionFlow
                .debounce(reconnectDelayMillis)
                .collect { exception ->
                    scheduleReconnection(exception)
                }
        }
    }

    private fun scheduleReconnection(exception: Exception?) {
        // A null value comes from a closed connection, so only errors are logged.
        exception?.let {
            Log.d("XMPP::", "Reconnecting after exception: $it")
        }

        // Ask the connection receiver to reconnect
        appContext.sendBroadcast(Intent(XMPConnectionBroadcastReceiver.CONNECT_INTENT_ACTION))
    }

    override fun reportError(e: RuntimeException) {
        Log.i("XMPP::", "onError ${e.cause}")
        scope.launch {
            exceptionFlow.emit(e)
        }
    }

    override fun notifyConnectionClosed() {
        Log.i("XMPP::", "onConnectionClosed")
        scope.launch {
            exceptionFlow.emit(null) // null marks a closed connection without an error
        }
    }

    override fun deliverMessage(message: String) {
        Log.i("XMPP::", "onReceived $message")
        // Runs on the caller's thread, not in the main-thread scope.
        onMessageReceive(message)
    }
}
