/*
 * Maps a message to and from JSON with org.json. fromJson fills each field through opt* lookups,
 * so missing keys become an empty body, zero times, null id, data and user, and false flags.
 * toJson writes the same keys back and adds the channel.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message published to, or received on, a user/channel topic. Its JSON form uses the field
 * names as keys; an expireAt of 0 means it never expires.
 */
public class PushMessage extends ChabokMessage {
    /**
     * Starts empty rather than null, which matches the "" fallback used in fromJson.
     */
    private String body = "";
    private long createdAt;
    private long expireAt;
    private JSONObject data;
    private String user;
    private boolean inApp;
    private boolean notify;

    public PushMessage() {
    }

    /**
     * Parses a received payload; the channel comes from the topic, not the payload.
     */
    public static PushMessage fromJson(String json, String channel) throws JSONException {
        JSONObject object = new JSONObject(json);
        PushMessage msg = new PushMessage();
        // The null fallback keeps a missing id as null rather than an empty string.
        msg.setId(object.optString("id", null));
        msg.setChannel(channel);
        msg.body = object.optString("body", "");
        msg.createdAt = object.optLong("createdAt");
        // optLong gives 0 for a missing or non-numeric value, so a payload without expireAt yields
        // a message that never expires.
        msg.expireAt = object.optLong("expireAt");
        msg.data = object.optJSONObject("data");
        msg.user = object.optString("user", null);
        msg.inApp = object.optBoolean("inApp");
        msg.notify = object.optBoolean("notify");
        return msg;
    }

    public String toJson() {
        try {
            // put with a null value leaves the key out, so a missing id, data, user or channel is
            // simply absent from the output.
            return new JSONObject()
                    .put("id", getId())
                    .put("body", body)
                    .put("createdAt", createdAt)
                    .put("expireAt", expireAt)
                    .put("data", data)
                    .put("user", user)
                    .put("inApp", inApp)
                    .put("notify", notify)
                    .put("channel", getChannel())
                    .toString();
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped unchecked here and toJson needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getIntentType() {
        return AdpPushClient.PUSH_MSG_RECEIVED_INTENT;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public JSONObject getData() {
        return data;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isNotify() {
        return notify;
    }
}
