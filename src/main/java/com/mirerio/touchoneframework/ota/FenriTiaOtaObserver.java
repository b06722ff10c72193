/*
 * Callbacks an OTA update reports through: received update info, download progress and int status
 * codes.
 */
package com.mirerio.touchoneframework.ota;

import org.json.JSONObject;

public interface FenriTiaOtaObserver {
    void onDidReceiveOtaInfo(JSONObject info);

    void onOtaDownloadProgress(long progress, long total);

    void onOtaStatusChanged(int status);
}
