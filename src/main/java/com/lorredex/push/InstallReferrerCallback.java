/*
 * Callback that receives an install referrer URL, its click time and the app install time.
 */
package com.lorredex.push;

public interface InstallReferrerCallback {
    void onInstallReferrerRead(String referrerUrl, long referrerClickTime, long appInstallTime);
}
