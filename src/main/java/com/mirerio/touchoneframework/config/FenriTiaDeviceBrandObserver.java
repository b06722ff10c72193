/*
 * Callback for device brand information delivered as a JSONObject to onDidReceiveDeviceBrand.
 */
package com.mirerio.touchoneframework.config;

import org.json.JSONObject;

public interface FenriTiaDeviceBrandObserver {
    /**
     * This method will be executed when Device Brand is received.
     *
     * @param deviceBrandInfo
     */
    void onDidReceiveDeviceBrand(JSONObject deviceBrandInfo);
}
