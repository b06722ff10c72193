/*
 * Receives the app information that an app-update check returns: the reply's "data" object, or
 * null when the request or its parsing failed.
 */
package com.mirerio.touchoneframework.app;

import org.json.JSONObject;

public interface FenriTiaAppObserver {
    void onDidReceiveAppInfo(JSONObject info);
}
