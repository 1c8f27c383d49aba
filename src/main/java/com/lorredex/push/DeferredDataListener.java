package com.lorredex.push;

import android.net.Uri;

/**
 * Receives the deferred deep link and referral label after the first registration.
 */
public interface DeferredDataListener {
    /**
     * @return true to have the SDK open the link
     */
    boolean launchReceivedDeeplink(Uri deepLink);

    /**
     * Receives the label the push service kept for this install.
     */
    void onReferralReceived(String referralLabel);
}
