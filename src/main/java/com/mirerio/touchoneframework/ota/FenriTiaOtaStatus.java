/*
 * Stages of an OTA update, from download through MD5 and signature checks to installing, each
 * holding the int code that getCode returns.
 */
package com.mirerio.touchoneframework.ota;

public enum FenriTiaOtaStatus {
    OTA_DOWNLOAD_STARTED(0),
    OTA_DOWNLOAD_IN_PROGRESS(1),
    OTA_DOWNLOADED_FAILED(2),
    OTA_DOWNLOADED_COMPLETED(3),
    OTA_PACKAGE_MD5_CHECKING(4),
    OTA_PACKAGE_MD5_CHECKED(5),
    // Its own code after the others, so that theirs stay as they were.
    OTA_PACKAGE_SIGNATURE_VERIFYING(9),
    OTA_PACKAGE_SIGNATURE_VERIFIED(6),
    OTA_PACKAGE_INSTALLING(7),
    OTA_PACKAGE_MD5_NOT_MATCHED(8);

    private int code;

    private FenriTiaOtaStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
