package com.dradania.casiolib.util;

/**
 * Result of an asynchronous request that either succeeds or fails.
 */
public interface IOnResultCallback {
    /**
     * @param aSuccess true when the request succeeded
     */
    void onResult(boolean aSuccess);
}
