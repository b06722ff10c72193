/*
 * Starts or drops the XMPP connection held by SmackManager, based on connectivity broadcasts and
 * two app-defined actions. A connectivity change or a connect request calls connect when the
 * device is online. Losing connectivity cancels the connection. The invalidated-attempts action
 * sets a block flag shared by all instances and cancels; this class never clears the flag, so
 * every later connect attempt is only logged.
 */
package com.mirerio.touchoneframework.xmpp.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Log
import com.mirerio.touchoneframework.xmpp.smack.SmackManager
import java.util.concurrent.atomic.AtomicBoolean

class XMPConnectionBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        Log.d(TAG, "onReceive $intent")

        when {
            // Losing the network cancels the connection, while a connect request with no network
            // leaves it untouched.
            intent.action == ConnectivityManager.CONNECTIVITY_ACTION -> {
                when {
                    isBlocked.get() -> Log.d(TAG, "XMPP is blocked")
                    context.isOnline() -> connect(context)
                    else -> release()
                }
            }
            intent.action == CONNECT_INTENT_ACTION -> {
                when {
                    isBlocked.get() -> Log.d(TAG, "XMPP is blocked")
                    context.isOnline() -> connect(context)
                    else -> Log.d(TAG, intent.action + ":do nothing")
                }
            }
            intent.action == INVALIDATED_ATTEMPTS_INTENT_ACTION -> {
                // The "data" extra is only logged; the block applies whatever it holds.
                val error = intent.getSerializableExtra("data")
                Log.d(TAG, "invalidated data: $error")
                isBlocked.set(true)
                release()
            }
            else -> Log.d(TAG, intent.action + ":not defined")
        }
    }

    private fun connect(context: Context) {
        SmackManager.instance.run {
            when {

                // Both credentials must be non-empty; if either is missing, no connection is set
                // up.
                TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) -> {

                    Log.d(TAG, "Can not try to connect XMPP, username or password is empty")

                }

                else -> setupConnection(context, userName, password)

            }

        }

    }

    /**
     * Returns true only when an active network exists and reports connected. A
     * NullPointerException is caught and leaves the result false.
     */
    private fun Context?.isOnline(): Boolean {
        var result = false

        try {

            val connectivityManager = this?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            result = connectivityManager.activeNetworkInfo?.isConnected == true

        } catch (e: NullPointerException) {

            e.printStackTrace()

        }

        return result

    }

    private fun release() {
        with(SmackManager.instance) {
            cancel()

        }
    }
    companion object {

        val TAG = XMPConnectionBroadcastReceiver::class.simpleName.toString()

        /**
         * The actions are prefixed with the class's qualified name to keep them distinct from
         * other broadcast actions.
         */
        val CONNECT_INTENT_ACTION = XMPConnectionBroadcastReceiver::class.qualifiedName + ".CONNECT_INTENT_ACTION"

        val INVALIDATED_ATTEMPTS_INTENT_ACTION = XMPConnectionBroadcastReceiver::class.qualifiedName + ".INVALIDATED_ATTEMPTS_INTENT_ACTION"

        /**
         * This flag lives in the companion, so every receiver instance sees it; AtomicBoolean
         * keeps reads and writes consistent across threads.
         */
        val isBlocked = AtomicBoolean(false)

    }

}
