package com.lorredex.push;

import android.os.Bundle;

/**
 * A notification to show or that was opened: built from a realtime {@link PushMessage} or from a
 * cloud message's extras.
 */
public class ChabokNotification {
    private final String id;
    private final String title;
    private final String text;
    private final int badge;
    private final Bundle extras;
    private final PushMessage message;

    /**
     * The title is null when the data is null or has no "title". Extras stay null, which is how
     * toBundle tells the two sources apart.
     */
    public ChabokNotification(PushMessage message, int badge) {
        this.id = message.getId();
        this.title = message.getData() == null ? null : message.getData().optString("title", null);
        this.text = message.getBody();
        this.badge = badge;
        this.extras = null;
        this.message = message;
    }

    /**
     * All values are stored as given; the message stays null.
     */
    public ChabokNotification(String id, String title, String text, int badge, Bundle extras) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.badge = badge;
        this.extras = extras;
        this.message = null;
    }

    public String getId() {
        return id;
    }

    /**
     * The title; for a {@link PushMessage} its data's "title", null when it has none.
     */
    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getBadge() {
        return badge;
    }

    /**
     * The cloud message's extras, or null for a {@link PushMessage}.
     */
    public Bundle getExtras() {
        return extras;
    }

    /**
     * The source message, or null for a cloud message.
     */
    public PushMessage getMessage() {
        return message;
    }
}
