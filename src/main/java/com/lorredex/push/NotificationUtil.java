package com.lorredex.push;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * The device-token event posted on the bus whenever a token (or a failure to get one) is known,
 * plus the static helpers the notification view builders use.
 */
public class NotificationUtil {

    private String token;

    private String tokenStatus;

    private String tokenErr;

    private int tokenErrCode;

    private String callerId;

    /**
     * Unset unless a caller asks for a forced update.
     */
    private boolean forceUpdate = false;

    /**
     * Status and error stay null and the code stays 0. Only the error constructor sets "ERR".
     */
    public NotificationUtil(String token) {
        this.token = token;
    }

    /**
     * A token that could not be had: the status is "ERR" and the error and its code are kept.
     */
    public NotificationUtil(String token, String tokenErr, int tokenErrCode) {
        this.token = token;
        // Subscribers tell a failure apart by this status.
        this.tokenStatus = "ERR";
        this.tokenErr = tokenErr;
        this.tokenErrCode = tokenErrCode;
    }

    public String getToken() {
        return token;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public String getTokenErr() {
        return tokenErr;
    }

    public int getTokenErrCode() {
        return tokenErrCode;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * One button of a custom notification view: the action's title in the given colour, a click
     * fires the action's pending intent.
     */
    public static RemoteViews generateActionButton(NotificationCompat.Action action, int color, Context ctx) {
        // Needs the layout notification_action_button, with a view actionButton, in the SDK's
        // resources.
        RemoteViews button = new RemoteViews(ctx.getPackageName(), R.layout.notification_action_button);
        button.setTextViewText(R.id.actionButton, action.getTitle());
        button.setTextColor(R.id.actionButton, color);
        // A click fires the action's own pending intent, so the button acts as the standard action
        // would.
        button.setOnClickPendingIntent(R.id.actionButton, action.getActionIntent());
        return button;
    }

    /**
     * Converts dp to pixels of this screen, rounded.
     */
    public static int getSizeFromScreenDp(int dp, Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 =
        // 5.0, which is 5.
        return (int) (dp * density + 0.5f);
    }
}
