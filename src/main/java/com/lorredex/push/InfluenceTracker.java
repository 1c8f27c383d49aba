package com.lorredex.push;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification that influenced the current session, attached to tracked events. Direct when
 * the session was opened from the notification itself.
 *
 * It is kept in the SDK prefs so a process restarted in the same session still has it. A value
 * set before the last app launch belongs to an earlier session and is not read back.
 */
final class InfluenceTracker {

    private static final String TAG = "InfluenceTracker";

    private static boolean loaded;
    private static String messageId;
    private static boolean direct;

    private InfluenceTracker() {
    }

    /**
     * Records the notification that influences this session.
     * @param messageId id of the notification's message
     * @param direct    true when the notification (or one of its actions) was opened
     */
    static synchronized void setInfluence(Context context, String messageId, boolean direct) {
        // The fields are set before the write so this session sees the value even if storing
        // fails.
        InfluenceTracker.messageId = messageId;
        InfluenceTracker.direct = direct;
        // Marked loaded so a later load() cannot replace this value with the stored one.
        loaded = true;
        try {
            JSONObject stored = new JSONObject()
                    .put("messageId", messageId)
                    .put("direct", direct)
                    .put("ts", System.currentTimeMillis());
            InstallSaveCallback.getSharedPreferences(context).edit()
                    .putString(PushConstants.CHK_INFLUENCE, stored.toString()).apply();
        } catch (JSONException e) {
            Logger.e(TAG, "Cannot store influence", e);
        }
    }

    /**
     * @return a new {"messageId": …} object for this session's influence, or null when none
     */
    static synchronized JSONObject getInfluenceData() throws JSONException {
        load();
        return messageId == null ? null : new JSONObject().put("messageId", messageId);
    }

    static synchronized boolean isDirect() {
        load();
        // Direct only while there is an influence at all.
        return messageId != null && direct;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable value is not read again. The fields then
        // stay null and false.
        loaded = true;
        String value = InstallSaveCallback.getSharedPreferences(AdpPushClient.getContext())
                .getString(PushConstants.CHK_INFLUENCE, null);
        if (value == null) {
            return;
        }
        try {
            JSONObject stored = new JSONObject(value);
            long launchTs = InstallSaveCallback.getSharedPreferences(AdpPushClient.getContext())
                    .getLong(AdpPushClient.APPLICATION_LAUNCH_TS, 0);
            // Equal times count as the same session. With no launch time stored, launchTs is 0 and
            // any stored value is read back.
            if (stored.getLong("ts") >= launchTs) {
                messageId = stored.getString("messageId");
                direct = stored.getBoolean("direct");
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Cannot read stored influence", e);
        }
    }
}
