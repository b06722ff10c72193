/*
 * A bound, non-sticky service whose lifetime scopes the connection receiver. The receiver is
 * registered in onCreate for connectivity, connect and invalidated-attempts actions and
 * unregistered in onDestroy, so connection handling runs only while the service exists.
 * LocalBinder hands the service instance to in-process clients.
 */
package com.mirerio.touchoneframework.xmpp.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Binder
import android.os.IBinder
import android.util.Log

class XMPPService : Service() {

    private val mBinder = LocalBinder()

    /**
     * A single instance is kept so unregisterReceiver receives the same object that was
     * registered.
     */
    private val mXMPConnectionBroadcastReceiver = XMPConnectionBroadcastReceiver()

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()

        registerXMPPConnectionBroadcasterReceiver()

        Log.d(TAG, "onCreate")

    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterXMPPConnectionBroadcasterReceiver()

        Log.d(TAG, "onDestroy")

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // After the system kills the service, it is not recreated unless new start requests
        // arrive.
        return Service.START_NOT_STICKY
    }

    private fun registerXMPPConnectionBroadcasterReceiver() {

        val filter = IntentFilter()

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        filter.addAction(XMPConnectionBroadcastReceiver.CONNECT_INTENT_ACTION)

        filter.addAction(XMPConnectionBroadcastReceiver.INVALIDATED_ATTEMPTS_INTENT_ACTION)

        // Registering at runtime, rather than in the manifest, is needed for apps targeting newer
        // Android releases to receive CONNECTIVITY_ACTION.
        registerReceiver(mXMPConnectionBroadcastReceiver, filter)

    }

    private fun unregisterXMPPConnectionBroadcasterReceiver() {

        unregisterReceiver(mXMPConnectionBroadcastReceiver)

    }

    inner class LocalBinder : Binder() {

        fun getService(): XMPPService = this@XMPPService

    }

    companion object {

        val TAG = XMPPService::class.simpleName.toString()

    }

}
