/*
 * Callbacks for a fetch: progress out of a total, then either the finished path or an error.
 */
package com.mirerio.touchoneframework.ota;

public interface FenriTiaFetchObserver {
    void onError(String message);
    void onFetchCompleted(String path);
    void onFetchProgress(long progress, long total);
}
