/*
 * Declares the calls an app makes, with a Context, to tell the HomeApp whether its installation
 * succeeded or failed. The two notify methods are themselves deprecated as no longer required.
 * restartApp and installationAppFailed are deprecated in favour of them, with ReplaceWith hints
 * that let the IDE rewrite existing calls.
 */
package com.mirerio.touchoneframework.homeapp

import android.content.Context

/**
 * HomeApp interface to communicate with FenriTia HomeApp
 */
interface HomeAppManager {
    /** Inform HomeApp that the installation of the application has ended successfully */
    @Deprecated("This method is no longer required")
    fun notifyInstallationAppSuccess(context: Context)
    /** Inform HomeApp that there was an error with the installation of the application */
    @Deprecated("This method is no longer required")
    fun notifyInstallationAppFailed(context: Context)

    /**
     * The empty companion object lets extension members be declared on it and called as
     * HomeAppManager.name().
     */
    companion object

    /** Inform HomeApp that the installation of the application has ended successfully */
    @Deprecated(
        message = " Use the new 'notifyInstallationAppSuccess()' method",
        replaceWith = ReplaceWith("notifyInstallationAppSuccess(context)", "android.content.Context")
    )
    /**
     * The IDE rewrites calls to notifyInstallationAppSuccess(context), which is itself deprecated.
     */
    fun restartApp(context: Context)
    /** Inform HomeApp that there was an error with the installation of the application */
    @Deprecated(
        message = " Use the new 'notifyInstallationAppFailed()' method",
        replaceWith = ReplaceWith("notifyInstallationAppFailed(context)", "android.content.Context")
    )
    fun installationAppFailed(context: Context)
}
