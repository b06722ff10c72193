/*
 * Names the error callback that app.installer.ApkInstaller hands each failure to (an unrecognised
 * pm reply, or an exception while a session is opened or written).
 */
package sfw

typealias ErrorPrinter = (Throwable) -> Unit
