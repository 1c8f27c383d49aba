package com.lorredex.push;

import android.net.Uri;

/**
 * The deferred deep link and referral label the push service kept for a new install.
 */
public class DeferredData {
    private final Uri deepLink;
    private final String label;

    /**
     * Neither value is checked, so either may be null.
     */
    public DeferredData(Uri deepLink, String label) {
        this.deepLink = deepLink;
        this.label = label;
    }

    public Uri getDeepLink() {
        return deepLink;
    }

    public String getLabel() {
        return label;
    }
}
