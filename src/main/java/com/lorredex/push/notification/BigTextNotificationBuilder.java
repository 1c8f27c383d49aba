/*
 * Builds the expanded RemoteViews of a big-text push notification from a title, a body, an
 * optional picture, a large icon and up to three action buttons. The constructor inflates
 * big_text_notification. Each setter stores its value and, when that view exists, updates it at
 * once. remoteViewsBuilder() then applies every stored value again and returns the finished view.
 * The body's text direction, from IntentWrapper.isLTR, decides how title and body are aligned and
 * which side shows the large icon. Without a context no view is made, and remoteViewsBuilder()
 * returns null.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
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

public final class BigTextNotificationBuilder {

    /**
     * Stays null when the constructor gets a null context. Every setter then only stores its
     * value, and remoteViewsBuilder() returns null.
     */
    private RemoteViews expandedView;

    private CharSequence title;

    private CharSequence body;

    private Bitmap image;

    private Bitmap largeIcon;

    private boolean showActionRtl = false;

    private boolean alignActionsRtl = false;

    /**
     * Only used for the action buttons, where it is handed to
     * NotificationUtil.generateActionButton.
     */
    private int color = Color.WHITE;

    /**
     * Only the first three entries, after an optional reversal, become buttons. A null or empty
     * list hides the actions row.
     */
    private ArrayList<NotificationCompat.Action> actions;

    private Context context;

    public BigTextNotificationBuilder(@NonNull Context context) {
        this.context = context;
        if (context == null) {
            Log.e(AdpPushClient.TAG, "Builder: context is null");
            return;
        }

        // Created only with a non-null context; remoteViewsBuilder() may replace it with the
        // no-picture layout.
        expandedView = new RemoteViews(context.getPackageName(), R.layout.big_text_notification);
    }

    public CharSequence getBody() {
        return body;
    }

    /**
     * The value is also stored so remoteViewsBuilder() can apply it again. This matters when that
     * method swaps in a fresh no-picture layout, which drops the text set here.
     */
    public BigTextNotificationBuilder setBody(CharSequence body) {
        this.body = body;

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setBody: mExpandedView is null");
            return this;
        }

        if (body!=null){
            expandedView.setTextViewText( R.id.bodyTextView, body);
            expandedView.setViewVisibility(R.id.bodyTextView, View.VISIBLE);
        }
        else {
            expandedView.setViewVisibility(R.id.bodyTextView, View.GONE);
        }

        return this;
    }

    public CharSequence getTitle() {
        return title;
    }

    public BigTextNotificationBuilder setTitle(CharSequence title) {
        this.title = title;

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setTitle: mExpandedView is null");
            return this;
        }

        if (title!=null) {
            expandedView.setTextViewText( R.id.titleTextView, title);
            expandedView.setViewVisibility(R.id.titleTextView, View.VISIBLE);
        }
        else {
            expandedView.setViewVisibility(R.id.titleTextView, View.GONE);
        }

        return this;
    }

    public Bitmap getImage() {
        return image;
    }

    public BigTextNotificationBuilder setImage(Bitmap image) {
        this.image = image;

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setImage: mExpandedView is null");
            return this;
        }

        if (image!=null) {
            expandedView.setImageViewBitmap(R.id.bigPictureImageView, image);
            expandedView.setViewVisibility(R.id.bigPictureImageView, View.VISIBLE);
        }
        else {
            expandedView.setViewVisibility(R.id.bigPictureImageView, View.GONE);
        }

        return this;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    /**
     * A null icon only hides both icon slots. A non-null icon is shown by remoteViewsBuilder(),
     * because the side it goes on depends on the body's direction, known only then.
     */
    public BigTextNotificationBuilder setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
            return this;
        }

        if (largeIcon == null) {
            expandedView.setViewVisibility(R.id.leftLargeIconImageView, View.GONE);
            expandedView.setViewVisibility(R.id.rightLargeIconImageView, View.GONE);
        }

        return this;
    }

    public int getColor() {
        return color;
    }

    public BigTextNotificationBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public ArrayList<NotificationCompat.Action> getActions() {
        return actions;
    }

    public BigTextNotificationBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
        this.actions = actions;
        return this;
    }

    public boolean isAlignActionsRtl() {
        return alignActionsRtl;
    }

    /**
     * When true, the action list is reversed before the three-button cap is applied.
     */
    public BigTextNotificationBuilder setAlignActionsRtl(boolean alignActionsRtl) {
        this.alignActionsRtl = alignActionsRtl;
        return this;
    }

    public boolean isShowActionRtl() {
        return showActionRtl;
    }

    /**
     * Moves the actions row to the end edge; the order of the buttons stays the same.
     */
    public BigTextNotificationBuilder setShowActionRtl(boolean showActionRtl) {
        this.showActionRtl = showActionRtl;
        return this;
    }

    @Nullable
    public RemoteViews remoteViewsBuilder() {

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
            return null;
        }

        // A missing picture switches to the no_pic_big_text_notification layout. The new view
        // holds nothing from the setters, so the steps below rebuild every part from the stored
        // fields.
        if (getImage() == null) {
            expandedView = new RemoteViews(context.getPackageName(), R.layout.no_pic_big_text_notification);
        }

        // A missing body counts as left-to-right
        boolean isLTR = getBody() == null || IntentWrapper.isLTR(getBody().toString());

        //Align title and body by the text direction of the body
        if (isLTR) {
            expandedView.setInt(R.id.titleAndBodyLayout, "setGravity", Gravity.START);
        } else {
            expandedView.setInt(R.id.titleAndBodyLayout, "setGravity", Gravity.END);
        }

        //Pad the parent layout on older platforms
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Build.VERSION_CODES.M is API 23, so this padding runs on Marshmallow and below.
            provideFullscreenAlign();
        }

        //Body textView styling
        if (getBody() == null) {
            expandedView.setViewVisibility(R.id.bodyTextView, View.GONE);
        } else {
            expandedView.setTextViewText(R.id.bodyTextView, getBody());
        }

        // Title textView styling
        if (getTitle() == null || getTitle().toString().trim().length() == 0) {
            // A null or whitespace-only title is hidden, and the body gets a top pad instead.
            expandedView.setViewVisibility(R.id.titleTextView, View.GONE);
            float density = context.getResources().getDisplayMetrics().density;
            // The 10dp are rounded to the nearest pixel: density 2.0 gives (int)(20.5) = 20,
            // density 1.5 gives (int)(15.5) = 15.
            int dp_10 = (int) (10 * density + 0.5f);
            // RemoteViews.setViewPadding exists only from API 16 (Jelly Bean), so older systems
            // skip the pad.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                expandedView.setViewPadding(R.id.bodyTextView, 0, dp_10, 0, 0);
            }
        } else {
            expandedView.setTextViewText(R.id.titleTextView, getTitle());
        }

        //Setting Large Image view
        if (getImage() == null) {
            expandedView.setViewVisibility(R.id.bigPictureImageView, View.GONE);
        } else {
            expandedView.setImageViewBitmap(R.id.bigPictureImageView, getImage());
        }

        //Hide Large Icons
        expandedView.setViewVisibility(R.id.leftLargeIconImageView, View.GONE);
        // Both slots start hidden, so only the one chosen below can show.
        expandedView.setViewVisibility(R.id.rightLargeIconImageView, View.GONE);

        //Showing large Icon on right and left according to the body string LTR or RTL
        if (largeIcon != null) {
            if (isLTR) {
                expandedView.setImageViewBitmap(R.id.leftLargeIconImageView, largeIcon);
                expandedView.setViewVisibility(R.id.leftLargeIconImageView, View.VISIBLE);
            } else {
                expandedView.setImageViewBitmap(R.id.rightLargeIconImageView, largeIcon);
                expandedView.setViewVisibility(R.id.rightLargeIconImageView, View.VISIBLE);
            }
        }

        if (isShowActionRtl()) {
            expandedView.setInt(R.id.actionsLayout, "setGravity", Gravity.END);
        } else {
            expandedView.setInt(R.id.actionsLayout, "setGravity", Gravity.START);
        }

        // Example: five actions A to E with alignActionsRtl give the reversed copy E, D, C, B, A,
        // so buttons E, D and C are added. Without it, the buttons are A, B and C.
        if (actions != null && !actions.isEmpty()) {
            // Reversing works on a copy, so the caller's list keeps its order.
            ArrayList<NotificationCompat.Action> actions = new ArrayList<>(getActions());
            if (isAlignActionsRtl()) {
                Collections.reverse(actions);
            }
            int size = actions.size();
            // Math.min lets lists shorter than three add all of their entries.
            for (int i = 0; i < Math.min(size, 3); i++) {
                expandedView.addView(R.id.actionsLayout,
                        NotificationUtil.generateActionButton(actions.get(i), getColor(), context));
            }
        } else {
            expandedView.setViewVisibility(R.id.actionsLayout, View.GONE);
        }
        return expandedView;
    }

    /**
     * Pads parentLayout on the left, top and right by the pixel size that
     * NotificationUtil.getSizeFromScreenDp gives for 10, and leaves the bottom at 0. The method is
     * public, but remoteViewsBuilder() also calls it on API 23 and below.
     */
    public void provideFullscreenAlign() {

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int dp = NotificationUtil.getSizeFromScreenDp(10, context);
            expandedView.setViewPadding(R.id.parentLayout, dp, dp, dp, 0);
        }
    }


}
