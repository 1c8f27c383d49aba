/*
 * Builds the collapsed RemoteViews of a one-line push notification: a title, a body, an optional
 * large icon and up to three action buttons, with no picture. The constructor inflates
 * simple_notification. Setters store each value and update that view when it exists.
 * remoteViewsBuilder() applies all stored values again and returns the same view. The body's text
 * direction, from IntentWrapper.isLTR, chooses the alignment and the icon's side. A null context
 * leaves no view, and remoteViewsBuilder() then returns null.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.NotificationUtil;
import com.lorredex.push.R;
import com.lorredex.push.IntentWrapper;

import java.util.ArrayList;
import java.util.Collections;

public final class SimpleNotificationBuilder {

    /**
     * Null only when the constructor got a null context. It is assigned only in the constructor
     * and reused on every call.
     */
    private RemoteViews collapsedView;

    private CharSequence title;

    private CharSequence body;

    private Bitmap largeIcon;

    private boolean showActionRtl = false;

    private boolean alignActionsRtl = false;

    /**
     * Defaults to white and is only handed on to NotificationUtil.generateActionButton.
     */
    private int color = Color.WHITE;

    private ArrayList<NotificationCompat.Action> actions;

    private Context context;

    public SimpleNotificationBuilder(Context context) {
        this.context = context;
        if (context == null) {
            Log.e(AdpPushClient.TAG, "Builder: context is null");
            return;
        }

        collapsedView = new RemoteViews(context.getPackageName(), R.layout.simple_notification);
    }

    public CharSequence getBody() {
        return body;
    }

    public SimpleNotificationBuilder setBody(CharSequence body) {
        // The stored body is kept on a single line
        this.body = body == null ? null : body.toString().replace(System.getProperty("line.separator"), " ");

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setBody: mCollapseView is null");
            return this;
        }

        // The view gets the raw parameter here, but remoteViewsBuilder() rewrites it with the
        // stored text, so the flattened form is what shows. With a line separator of \n,
        // "Hi\nthere" ends up as "Hi there".
        if (body!=null) {
            collapsedView.setTextViewText( R.id.bodyTextView, body);
        }
        else {
            collapsedView.setViewVisibility(R.id.bodyTextView, View.GONE);
        }

        return this;
    }

    public CharSequence getTitle() {
        return title;
    }

    public SimpleNotificationBuilder setTitle(CharSequence title) {
        this.title = title;

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setTitle: mCollapseView is null");
            return this;
        }

        if (title!=null) {
            collapsedView.setTextViewText( R.id.titleTextView, title);
        }
        else {
            collapsedView.setViewVisibility(R.id.titleTextView, View.GONE);
        }

        return this;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    /**
     * A null icon only hides both icon slots. A non-null icon is shown by remoteViewsBuilder(),
     * because its side depends on the body's direction, known only then.
     */
    public SimpleNotificationBuilder setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
            return this;
        }

        if (largeIcon == null) {
            collapsedView.setViewVisibility(R.id.leftLargeIconImageView, View.GONE);
            collapsedView.setViewVisibility(R.id.rightLargeIconImageView, View.GONE);
        }

        return this;
    }

    public int getColor() {
        return color;
    }

    public SimpleNotificationBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public ArrayList<NotificationCompat.Action> getActions() {
        return actions;
    }

    public SimpleNotificationBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
        this.actions = actions;
        return this;
    }

    public boolean isAlignActionsRtl() {
        return alignActionsRtl;
    }

    /**
     * When true, the action list is reversed before the three-button cap is applied.
     */
    public SimpleNotificationBuilder setAlignActionsRtl(boolean alignActionsRtl) {
        this.alignActionsRtl = alignActionsRtl;
        return this;
    }

    public boolean isShowActionRtl() {
        return showActionRtl;
    }

    /**
     * Moves the actions row to the end edge; the order of the buttons stays the same.
     */
    public SimpleNotificationBuilder setShowActionRtl(boolean showActionRtl) {
        this.showActionRtl = showActionRtl;
        return this;
    }

    @Nullable
    public RemoteViews remoteViewsBuilder() {

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");
            return null;
        }

        // A missing body counts as left-to-right
        boolean isLTR = getBody() == null || IntentWrapper.isLTR(getBody().toString());

        //Align title and body by the text direction of the body
        if (isLTR) {
            collapsedView.setInt(R.id.titleAndBodyLayout, "setGravity", Gravity.START);
        } else {
            collapsedView.setInt(R.id.titleAndBodyLayout, "setGravity", Gravity.END);
        }

        //Pad the parent layout on older platforms

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // API 23 and below get the parent padding; newer versions keep the layout's own.
            provideFullscreenAlign();
        }

        //Body textView styling
        if (getBody() == null) {
            collapsedView.setViewVisibility(R.id.bodyTextView, View.GONE);
        } else {
            collapsedView.setTextViewText(R.id.bodyTextView, getBody());
        }

        // Title textView styling
        if (getTitle() == null || getTitle().toString().trim().length() == 0) {
            // A null or blank title is hidden, and the body is pushed down instead.
            collapsedView.setViewVisibility(R.id.titleTextView, View.GONE);
            float density = context.getResources().getDisplayMetrics().density;
            // Rounded to the nearest pixel: density 3.0 gives (int)(30.5) = 30, density 1.5 gives
            // (int)(15.5) = 15.
            int dp_10 = (int) (10 * density + 0.5f);
            // RemoteViews.setViewPadding exists only from API 16 (Jelly Bean), so older systems
            // skip the pad.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                collapsedView.setViewPadding(R.id.bodyTextView, 0, dp_10, 0, 0);
            }
        } else {
            collapsedView.setTextViewText(R.id.titleTextView, getTitle());
        }

        //Hide Large Icons
        collapsedView.setViewVisibility(R.id.leftLargeIconImageView, View.GONE);
        // Both slots start hidden, so only the one chosen below can show.
        collapsedView.setViewVisibility(R.id.rightLargeIconImageView, View.GONE);

        //Showing large Icon on right and left according to the body string LTR or RTL
        if (largeIcon != null) {
            if (isLTR) {
                collapsedView.setImageViewBitmap(R.id.leftLargeIconImageView, largeIcon);
                collapsedView.setViewVisibility(R.id.leftLargeIconImageView, View.VISIBLE);
            } else {
                collapsedView.setImageViewBitmap(R.id.rightLargeIconImageView, largeIcon);
                collapsedView.setViewVisibility(R.id.rightLargeIconImageView, View.VISIBLE);
            }
        }

        if (isShowActionRtl()) {
            collapsedView.setInt(R.id.actionsLayout, "setGravity", Gravity.END);
        } else {
            collapsedView.setInt(R.id.actionsLayout, "setGravity", Gravity.START);
        }

        // Example: four actions A to D with alignActionsRtl give the reversed copy D, C, B, A, so
        // buttons D, C and B are added. Without it, the buttons are A, B and C.
        if (actions != null && !actions.isEmpty()) {
            // Reversing works on a copy, so the caller's list keeps its order.
            ArrayList<NotificationCompat.Action> actions = new ArrayList<>(getActions());
            if (isAlignActionsRtl()) {
                Collections.reverse(actions);
            }
            int size = actions.size();
            // Capped at three buttons; shorter lists add all of their entries.
            for (int i = 0; i < Math.min(size, 3); i++) {
                collapsedView.addView(R.id.actionsLayout,
                        NotificationUtil.generateActionButton(actions.get(i), getColor(), context));
            }
        } else {
            // A null or empty list hides the whole actions row.
            collapsedView.setViewVisibility(R.id.actionsLayout, View.GONE);
        }

        // Returns the view made in the constructor, now filled from the stored fields.
        return collapsedView;
    }

    /**
     * Applies the same padding as BigTextNotificationBuilder, but computes it inline: 10dp rounded
     * to pixels on the left, top and right, and 0 at the bottom, only from API 16 on.
     */
    public void provideFullscreenAlign() {

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            float density = context.getResources().getDisplayMetrics().density;
            int dp_10 = (int) (10 * density + 0.5f);
            collapsedView.setViewPadding(R.id.parentLayout, dp_10, dp_10, dp_10, 0);
        }
    }


}
