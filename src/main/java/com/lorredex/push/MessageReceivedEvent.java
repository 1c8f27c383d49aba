package com.lorredex.push;

import android.content.Intent;

/**
 * Posted on the event bus for a cloud message that arrived while the app was in the background.
 * isReceived is true when the realtime connection already delivered the same message id, so the
 * message is a duplicate.
 */
public class MessageReceivedEvent {
    private final AdpPushClient client;
    private final Intent intent;
    private final boolean background;
    private final boolean received;

    /**
     * All four values are fixed here and there are no setters, so every subscriber sees the same
     * event.
     */
    public MessageReceivedEvent(AdpPushClient client, Intent intent, boolean background, boolean isReceived) {
        this.client = client;
        this.intent = intent;
        this.background = background;
        this.received = isReceived;
    }

    public AdpPushClient getClient() {
        return client;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isBackground() {
        return background;
    }

    /**
     * When true, showing the message again would show a duplicate.
     */
    public boolean isReceived() {
        return received;
    }
}
