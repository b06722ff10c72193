/*
 * Keeps track of the PackageInstaller sessions that an SFZ install opens. start notes which of
 * this app's sessions exist before the install begins; cancel, called when the install fails with
 * an exception, abandons every session of this app opened since then, so no half-written session
 * stays behind. One process-wide instance is handed out by getInstance.
 */
package session

import android.content.Context
import android.util.Log

class SessionController private constructor() {

    private val knownSessions = mutableSetOf<Int>()

    @Synchronized
    fun start(context: Context) {
        knownSessions.clear()
        context.packageManager.packageInstaller.mySessions.mapTo(knownSessions) { it.sessionId }
    }

    @Synchronized
    fun cancel(context: Context) {
        val installer = context.packageManager.packageInstaller
        installer.mySessions.map { it.sessionId }.filter { it !in knownSessions }.forEach { id ->
            Log.i(TAG, "abandon session $id")
            installer.abandonSession(id)
        }
    }

    companion object {
        private const val TAG = "SessionController"
        private val instance = SessionController()

        @JvmStatic
        fun getInstance(): SessionController = instance
    }
}
