package com.lorredex.push;

/**
 * Outcomes the SDK posts on the event bus, alone or as the status of an {@link ApiResponse}.
 */
public enum PushStatus {
    /**
     * RetryPolicy switches on these constants. The first three start its fallback.
     */
    SOCKET_TIMEOUT,
    CONNECTION_REFUSED,
    CONNECTION_ERROR,
    PublishDelivered,
    NeedToSendWithFallbackRequest,
    NotConnectedToPushTrackEvent,
    FailInstallationReq,
    PublishInBackground,
    UpdatingInstallation,
    InstallationSuccessfullySent,
    GotDeepLink
}
