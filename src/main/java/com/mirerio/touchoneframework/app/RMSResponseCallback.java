/*
 * Fuller reply callbacks for an app observer: the reply's code, message and "data" on success, or
 * the HTTP status (0 for transport and parse failures), a message and a detail on failure.
 */
package com.mirerio.touchoneframework.app;

import org.json.JSONObject;

public interface RMSResponseCallback {
    void onSuccess(int code, String msg, JSONObject data);

    void onFail(int code, String msg, String detail);
}
