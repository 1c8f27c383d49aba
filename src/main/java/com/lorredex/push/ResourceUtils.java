package com.lorredex.push;

import android.content.Context;

import com.MRR.NZV.NZV.NZV.XTU;

/**
 * Callback for an installation update started by {@link UpdateInstallationTask}: it passes the
 * result to the task's callback and, on success, posts
 * {@link PushStatus#InstallationSuccessfullySent} on the client's bus. Also holds a static
 * resource lookup.
 */
class ResourceUtils implements XTU {
    private final UpdateInstallationTask owner;

    ResourceUtils(UpdateInstallationTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess() {
        Logger.d(AdpPushClient.TAG, "installation.update().onSuccess()");
        // The task's callback runs before the bus post, so it sees the result before subscribers
        // such as RetryPolicy react.
        this.owner.callback.onSuccess(this.owner.installation);
        this.owner.client.eventBus.post(PushStatus.InstallationSuccessfullySent);
    }

    @Override
    public final void onError(Throwable t) {
        Logger.e(AdpPushClient.TAG, "Cannot update installation, Reason: " + t.getMessage(), t);
        // No status is posted on failure.
        this.owner.callback.onFailure(t);
    }

    /**
     * True if the app package holds a resource of this name and type, e.g. ("ding", "raw").
     */
    static boolean isResourceFileExists(String name, String defType, Context context) {
        // getIdentifier returns 0 when no resource matches. The name has no file extension.
        return context.getResources().getIdentifier(name, defType, context.getPackageName()) != 0;
    }
}
