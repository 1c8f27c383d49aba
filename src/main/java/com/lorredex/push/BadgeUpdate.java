package com.lorredex.push;

/**
 * Posted on the event bus whenever the app badge count is set (0 after a reset).
 */
public class BadgeUpdate {
    /**
     * The count set, not a change.
     */
    private final int badge;

    public BadgeUpdate(int badge) {
        this.badge = badge;
    }

    public int getBadge() {
        return badge;
    }
}
