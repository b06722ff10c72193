/*
 * Writes messages to Android's log at debug, info or warn level. Each level has its own tag rule:
 * debug and warn use fixed tags, and info takes the caller's tag.
 */
package logging

import android.util.Log
import app.installer.ResultLogLambda

class AppLogger {

    fun debug(block: ResultLogLambda) {
        // The message block runs on every call, whatever log level is enabled, so it should be
        // cheap.
        Log.d(INSTALLER_TAG, block.invoke())
    }

    fun info(tag: String, block: () -> String) {
        Log.i(tag, block.invoke())
    }

    fun warn(block: () -> String) {
        Log.w(TAG, block.invoke())
    }

    companion object {
        private const val TAG = "SfzInstaller"
        private const val INSTALLER_TAG = "ApkInstallerNew"
    }
}
