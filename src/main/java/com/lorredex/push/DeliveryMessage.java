package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery report for a message this user published, received on
 * app/&lt;appId&gt;/delivery/&lt;user&gt;/&lt;messageId&gt;.
 */
public class DeliveryMessage extends ChabokMessage {
    private final String messageId;
    private JSONObject data;

    public DeliveryMessage(String messageId, String json) {
        this.messageId = messageId;
        try {
            // On invalid JSON, data stays null.
            data = new JSONObject(json);
        } catch (JSONException e) {
            Logger.e(Logger.TAG, "Invalid delivery payload " + json, e);
        }
        // The payload's "id" wins. Without one, or with invalid JSON, the id is the delivered
        // message's id, e.g. "m1".
        setId(data != null ? data.optString("id", messageId) : messageId);
    }

    /**
     * Id of the message that was delivered.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * The report's payload, or null when it was not JSON.
     */
    public JSONObject getData() {
        return data;
    }

    @Override
    public String getIntentType() {
        return AdpPushClient.PUSH_DELIVERY_RECEIVED_INTENT;
    }
}
