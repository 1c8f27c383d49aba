package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event published by an installation, received on
 * app/&lt;appId&gt;/event/&lt;eventName&gt;/&lt;publisherId&gt;.
 */
public class EventMessage extends ChabokMessage {
    private final String eventName;
    private final String publisherId;
    private JSONObject data;

    public EventMessage(String eventName, String publisherId, String json) {
        this.eventName = eventName;
        this.publisherId = publisherId;
        try {
            JSONObject payload = new JSONObject(json);
            // Without an "id" the id stays null. On invalid JSON both id and data stay null.
            setId(payload.optString("id", null));
            // Most events carry their data under "data"; a few (such as "geo") are sent flat.
            data = payload.has("data") ? payload.optJSONObject("data") : payload;
        } catch (JSONException e) {
            Logger.e(Logger.TAG, "Invalid event payload " + json, e);
        }
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * Installation id of the publisher.
     */
    public String getPublisherId() {
        return publisherId;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Events are not broadcast, so there is no intent action for them.
     */
    @Override
    public String getIntentType() {
        return null;
    }
}
