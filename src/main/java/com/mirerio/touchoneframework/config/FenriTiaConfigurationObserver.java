/*
 * Callback for configuration data delivered as a JSONObject to onDidReceiveConfigurations.
 */
package com.mirerio.touchoneframework.config;

import org.json.JSONObject;

public interface FenriTiaConfigurationObserver {
    /**
     * This method will be executed when configuration is received.
     *
     * @param configurations
     */
    void onDidReceiveConfigurations(JSONObject configurations);
}
