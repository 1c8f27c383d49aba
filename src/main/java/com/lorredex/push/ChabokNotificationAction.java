package com.lorredex.push;

/**
 * What the user did with a notification: tapped it, tapped one of its action buttons, or
 * dismissed it. Action buttons carry their id, title and url.
 */
public class ChabokNotificationAction {

    /**
     * Which of the three happened decides which fields matter; only button taps carry an id.
     */
    public enum ActionType {
        CLICKED,
        ACTION_TAKEN,
        DISMISSED
    }

    private final ActionType type;
    private final String actionId;
    private final String title;
    private final String url;

    /**
     * Values are stored as given; nothing checks that they fit the type.
     */
    public ChabokNotificationAction(ActionType type, String actionId, String title, String url) {
        this.type = type;
        this.actionId = actionId;
        this.title = title;
        this.url = url;
    }

    public ActionType getType() {
        return type;
    }

    public String getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
