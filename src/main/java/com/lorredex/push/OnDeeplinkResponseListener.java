package com.lorredex.push;

import android.net.Uri;

/**
 * @deprecated use {@link DeferredDataListener}
 */
@Deprecated
public interface OnDeeplinkResponseListener {
    /**
     * @return true to have the SDK open the link
     */
    boolean launchReceivedDeeplink(Uri deepLink);
}
