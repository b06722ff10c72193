/*
 * Models every outcome of an install attempt as a sealed hierarchy, so callers can match each case
 * exhaustively with when or report it as a number. Failure cases that may carry an exception keep
 * it in an optional err. Cases with no extra detail are singleton objects.
 */
package com.mirerio.touchoneframework.util.sfz

/**
 * Each case has a fixed, distinct code: 0 is success, 1 to 10 are the current failures, and 101 to
 * 108 are the deprecated SD-card cases, so the code alone identifies the case.
 */
sealed class InstallResult(val code: Int) {
    class SessionCreateError(val err: Throwable? = null) : InstallResult(1)
    class SessionWriteError(val err: Throwable? = null) : InstallResult(2)
    class SessionCommitError(val err: Throwable? = null) : InstallResult(3)
    object PathNoExists : InstallResult(4)
    object ApkNotExists : InstallResult(5)
    class ExistedAppError(val err: Throwable? = null) : InstallResult(6)
    class ApkParseFailed(val err: Throwable? = null) : InstallResult(7)
    class ApkS3CloudDownloadNotCompleted(val err: Throwable? = null) : InstallResult(8)
    class MiscError(val err: Throwable? = null) : InstallResult(9)
    object MD5NotMatching : InstallResult(10)
    object Success : InstallResult(0)

    /** @deprecated Use [ApkNotExists] */
    @Deprecated("Use ApkNotExists")
    object SDCardUpdateErrorFileNotFound : InstallResult(101)
    /** @deprecated Use [ApkNotExists] */
    @Deprecated("Use ApkNotExists")
    object SDCardUpdateErrorNotAccessible : InstallResult(102)
    @Deprecated("")
    object SDCardUpdateErrorCopyFailure : InstallResult(103)
    @Deprecated("")
    object SDCardUpdateErrorDecryptionReadFileFailure : InstallResult(104)
    @Deprecated("")
    object SDCardUpdateErrorDecryptionDecryptFileFailure : InstallResult(105)
    @Deprecated("")
    object SDCardUpdateErrorDecryptionWriteFileFailure : InstallResult(106)
    @Deprecated("")
    object SDCardUpdateErrorNewVersionNotWorking : InstallResult(107)
    @Deprecated("")
    object SDCardUpdateErrorMD5NotMatching : InstallResult(108)
}
