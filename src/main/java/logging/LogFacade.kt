/*
 * Gives static-style access to a single AppLogger, which is created on the first logging call and
 * reused after that.
 */
package logging

import app.installer.ResultLogLambda

object LogFacade {

    private var logger: AppLogger? = null

    fun debug(block: ResultLogLambda) = composeLogger().debug(block)

    fun info(tag: String, block: () -> String) = composeLogger().info(tag, block)

    fun warn(block: () -> String) = composeLogger().warn(block)

    private fun composeLogger(): AppLogger {
        // The first call stores the new logger, and later calls return that same instance.
        return logger ?: AppLogger().also { logger = it }
    }
}
