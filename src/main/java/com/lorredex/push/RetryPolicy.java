package com.lorredex.push;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import de.greenrobot.event.EventBus;

/**
 * The fallback machine for events that could not go out over the realtime connection.
 *
 * Events come in as {@link ApiResponse}s ({type, data} shape): track/event publishes made while
 * offline, background events and deep links. They are kept in the SDK prefs until delivered by one
 * of these paths:
 * - a track/event's own publish, queued for the next connect, confirmed by its PublishDelivered;
 * - the "clientEvent" publish ({@link AdpPushClient#publishClientEvents}), confirmed by its
 *   PublishDelivered;
 * - when that publish has to wait for a connection, PushServiceManager posts
 *   NeedToSendWithFallbackRequest and the kept events go over REST
 *   ({@link AdpPushClient#sendEventData}); the waiting publishes are then skipped on connect
 *   ({@link #ignoreRetryPublishEvent});
 * - an installation save/update, which carries {@link #getReadyToSendEventData()}; done on
 *   REGISTERED (save) or InstallationSuccessfullySent (update).
 * A failed connect (socket timeout, refused, other error) starts the fallback.
 */
final class RetryPolicy {

    private static final String TAG = "RetryPolicy";

    /**
     * Only one instance exists. It is registered on the default bus once and never unregistered.
     */
    private static RetryPolicy instance;

    // Kept events, mirrored in the prefs. Loaded on first use, as the context may not be set yet
    // when the instance is created.
    private JSONArray pending;
    // Fallback id and event keys of the clientEvent publish not yet confirmed.
    private String batchId;
    private Set<String> batchKeys = new HashSet<>();
    // Events handed to the last installation request.
    private JSONArray handed;
    // Ids of events and fallback batches delivered through REST or an installation request.
    private final Collection<String> delivered = new BoundedSet<String>(400);
    /**
     * True while a REST request is in flight, so a second sendFallback does nothing until it ends.
     */
    private boolean sending;

    private RetryPolicy() {
    }

    static synchronized RetryPolicy getInstance() {
        if (instance == null) {
            instance = new RetryPolicy();
            // Registered inside the synchronized getInstance, so only this one instance receives
            // events.
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Events to send with an installation save/update, or null when none are kept. They are
     * dropped once that request succeeds (REGISTERED or InstallationSuccessfullySent).
     */
    synchronized JSONArray getReadyToSendEventData() {
        // A copy, so later keep/remove calls on pending do not change what the request carries.
        // handed keeps that same set to mark delivered on success. Empty gives null.
        handed = pending().length() == 0 ? null : copy(pending());
        return handed;
    }

    /**
     * True if the publish queued for the next connect was already delivered by the fallback
     * request or an installation request.
     */
    synchronized boolean ignoreRetryPublishEvent(String payload) {
        try {
            String id = new JSONObject(payload).optString("id", null);
            // A payload without an id, or one that cannot be parsed, is never skipped.
            return id != null && delivered.contains(id);
        } catch (JSONException e) {
            return false;
        }
    }

    public void onEvent(ApiResponse response) {
        switch (response.status) {
            case NotConnectedToPushTrackEvent:
                // Its own publish waits for the connection; kept for the fallback.
                keep(response.data);
                break;
            case PublishInBackground:
            case GotDeepLink:
                // Nothing else sends these.
                keep(response.data);
                // No other path delivers these, so a send starts at once.
                flush();
                break;
            case PublishDelivered:
                onDelivered(response.data);
                break;
            default:
                break;
        }
    }

    public void onEvent(PushStatus status) {
        switch (status) {
            case SOCKET_TIMEOUT:
            case CONNECTION_REFUSED:
            case CONNECTION_ERROR:
                // A failed connect publishes the clientEvent. That publish waits and leads to
                // NeedToSendWithFallbackRequest.
                flush();
                break;
            case NeedToSendWithFallbackRequest:
                sendFallback();
                break;
            case InstallationSuccessfullySent:
                installationSent();
                break;
            case FailInstallationReq:
                synchronized (this) {
                    // The events stay pending and are handed to the next installation request.
                    handed = null;
                }
                break;
            default:
                break;
        }
    }

    /** A saved installation (REGISTERED) carried the handed events as an update does. */
    public void onEvent(AppState state) {
        if (state == AppState.REGISTERED) {
            installationSent();
        }
    }

    private synchronized void installationSent() {
        // null when no request carried events.
        if (handed != null) {
            markDelivered(keysOf(handed));
            handed = null;
        }
    }

    private synchronized void keep(JSONObject event) {
        String key = keyOf(event);
        // Deduped by key. Events already delivered are not kept again.
        if (delivered.contains(key) || keysOf(pending()).contains(key)) {
            return;
        }
        Logger.d(TAG, "Keep event for fallback: " + event);
        pending().put(event);
        save();
    }

    /**
     * Publishes the kept events as a clientEvent. While offline that publish posts
     * NeedToSendWithFallbackRequest; while a batch is still unconfirmed they go over REST at once.
     * Before the first registration they wait for the installation request.
     */
    private void flush() {
        AdpPushClient client = AdpPushClient.get();
        // Before the first registration, the events wait for the installation request instead.
        if (client.getInstallationId() == null) {
            return;
        }
        String id;
        JSONArray events;
        synchronized (this) {
            if (pending().length() == 0) {
                return;
            }
            // A batch is already waiting for confirmation, so the events go over REST instead of a
            // second clientEvent.
            if (batchId != null) {
                id = null;
                events = null;
            } else {
                events = copy(pending());
                batchKeys = keysOf(events);
                // batchKeys is fixed at publish time. Events kept later are not in it and stay
                // pending after the batch is confirmed.
                batchId = id = UUID.randomUUID().toString();
            }
        }
        // The network calls are made outside the lock.
        if (id == null) {
            sendFallback();
        } else {
            client.publishClientEvents(id, events);
        }
    }

    private void sendFallback() {
        final JSONArray events;
        synchronized (this) {
            // One REST request at a time, and none when nothing is kept.
            if (sending || pending().length() == 0) {
                return;
            }
            sending = true;
            // A snapshot: events kept during the request stay pending.
            events = copy(pending());
        }
        Logger.d(TAG, "Send " + events.length() + " kept events with the fallback request");
        AdpPushClient.get().sendEventData(events, new Callback<Object>() {
            @Override
            public void onSuccess(Object value) {
                synchronized (RetryPolicy.this) {
                    sending = false;
                    // Only the events sent are marked. On failure everything stays pending for the
                    // next attempt.
                    markDelivered(keysOf(events));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                synchronized (RetryPolicy.this) {
                    sending = false;
                }
                Logger.w(TAG, "Fallback request failed, events kept: " + t.getMessage());
            }
        });
    }

    private synchronized void onDelivered(JSONObject payload) {
        String id = payload.optString("id", null);
        if (id == null) {
            return;
        }
        // Confirming the batch removes only its keys. Any other id is a track/event's own publish,
        // removed by that id.
        if (id.equals(batchId)) {
            remove(batchKeys);
            batchId = null;
        } else {
            Set<String> keys = new HashSet<>();
            keys.add(id);
            remove(keys);
        }
    }

    // Caller holds the lock.
    private void markDelivered(Set<String> keys) {
        // Remembered so that their queued publishes are skipped on connect and keep() ignores
        // them.
        delivered.addAll(keys);
        remove(keys);
        if (batchId != null) {
            // The batch shrinks to keys still pending. Batch {a,b} with a delivered leaves {b};
            // once b is delivered the batch id is marked delivered and cleared.
            batchKeys.retainAll(keysOf(pending()));
            if (batchKeys.isEmpty()) {
                // Everything in the waiting clientEvent is delivered: skip it on connect.
                delivered.add(batchId);
                batchId = null;
            }
        }
    }

    // Caller holds the lock.
    private void remove(Set<String> keys) {
        JSONArray rest = new JSONArray();
        for (int i = 0; i < pending().length(); i++) {
            JSONObject event = pending().optJSONObject(i);
            if (!keys.contains(keyOf(event))) {
                rest.put(event);
            }
        }
        // Saved only when something was removed. pending() above has already loaded the field.
        if (rest.length() != pending.length()) {
            pending = rest;
            save();
        }
    }

    private JSONArray pending() {
        if (pending == null) {
            SharedPreferences prefs = InstallSaveCallback.getSharedPreferences(AdpPushClient.getContext());
            pending = new JSONArray();
            // Parsed only when the flag is set. An unreadable value leaves an empty array, and the
            // next save overwrites it.
            if (prefs.getBoolean(PushConstants.CHK_HAS_DATA, false)) {
                try {
                    pending = new JSONArray(prefs.getString(PushConstants.CHK_EVENT_PAYLOADS, "[]"));
                } catch (JSONException e) {
                    Logger.e(TAG, "Cannot read kept events", e);
                }
            }
        }
        return pending;
    }

    private void save() {
        InstallSaveCallback.getSharedPreferences(AdpPushClient.getContext()).edit()
                .putString(PushConstants.CHK_EVENT_PAYLOADS, pending.toString())
                .putBoolean(PushConstants.CHK_HAS_DATA, pending.length() > 0)
                .apply();
    }

    /**
     * The id of a track/event/background event (the id of the message it is published as), or
     * the whole event when it has none (deep links).
     */
    private static String keyOf(JSONObject event) {
        JSONObject data = event.optJSONObject("data");
        if (data != null && data.has("id")) {
            return data.optString("id");
        }
        // Keyed by the full JSON text, so identical deep links collapse to one, but the same link
        // with keys in another order does not.
        return event.toString();
    }

    private static Set<String> keysOf(JSONArray events) {
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            keys.add(keyOf(events.optJSONObject(i)));
        }
        return keys;
    }

    private static JSONArray copy(JSONArray events) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            // A shallow copy: the event objects themselves are shared with pending.
            copy.put(events.opt(i));
        }
        return copy;
    }
}
