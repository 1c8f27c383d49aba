// Stand-in for the REST client's local installation (a push service API client): this device's
// installation record. It keeps the installation id and device token in the SDK's preferences and
// sends the installation and its per-installation calls to the push service.
package com.MRR.NZV.NZV;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.MRR.NZV.NZV.NZV.XTU;
import com.MRR.NZV.NZV.NZV.YCE;
import com.lorredex.push.Callback;
import com.lorredex.push.DeferredData;
import com.lorredex.push.InstallSaveCallback;
import com.lorredex.push.PbeCrypto;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NZV_2 {
    private final Context context;
    private final UFF repository;
    private String id;
    private String appId;
    private String appVersion;
    private String userId;
    private String[] subscriptions;
    private String adId;
    private Boolean adIdEnabled;
    private String deviceToken;
    private String tokenStatus;
    private Map<String, Object> tokenError;

    public NZV_2(Context context, LMH adapter) {
        this.context = context;
        this.repository = adapter.createRepository("installation");
        SharedPreferences prefs = InstallSaveCallback.getSharedPreferences(context);
        String stored = PbeCrypto.decrypt(context, prefs.getString("installationId", null));
        if (stored != null) {
            try {
                id = new JSONArray(stored).getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        deviceToken = prefs.getString("deviceToken", null);
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String[] getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public Boolean getAdIdEnabled() {
        return adIdEnabled;
    }

    public void setAdIdEnabled(Boolean adIdEnabled) {
        this.adIdEnabled = adIdEnabled;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /** Also kept in the preferences at once, in plain text. */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        InstallSaveCallback.getSharedPreferences(context).edit().putString("deviceToken", deviceToken).apply();
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    /** {code, message} of the last device-token error, or null. */
    public Map<String, Object> getTokenError() {
        return tokenError;
    }

    public void setTokenError(String message, int code) {
        tokenError = new HashMap<>();
        tokenError.put("code", code);
        tokenError.put("message", message);
    }

    /** The entries every installation request carries: id (once known), deviceType, appId, userId. */
    public Map<String, Object> getRequireParams() {
        Map<String, Object> params = new HashMap<>();
        if (id != null) {
            params.put("id", id);
        }
        params.put("deviceType", "android");
        params.put("appId", appId);
        params.put("userId", userId);
        return params;
    }

    /**
     * Creates the installation, or updates it when its id is known. The body is this installation's
     * properties, the required entries and {@code params}, passed through the hook. On success the
     * returned id is kept and stored before {@code callback.onSuccess()}.
     */
    public void save(Map<String, ?> params, final XTU callback, YCE interceptor) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("appVersion", appVersion);
        body.put("subscriptions", subscriptions);
        body.put("adId", adId);
        body.put("adIdEnabled", adIdEnabled);
        body.put("deviceToken", deviceToken);
        body.put("tokenStatus", tokenStatus);
        body.put("tokenError", tokenError);
        body.putAll(getRequireParams());
        body.putAll(params);
        repository.adapter.request("POST", repository.collection(), interceptor.beforeSendingRequest(body),
                new com.MRR.NZV.MRR.NZV.NZV_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            id = new JSONObject(response).getString("id");
                        } catch (JSONException e) {
                            callback.onError(e);
                            return;
                        }
                        InstallSaveCallback.getSharedPreferences(context).edit()
                                .putString("installationId", PbeCrypto.encrypt(context, new JSONArray().put(id).toString()))
                                .apply();
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
    }

    /** Sets (and with metaData unsets, dates or edits arrays of) user attributes; answers the updated model. */
    public void userInfo(String installationId, HashMap<String, Object> attributes, JSONObject metaData, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("userInfo", attributes);
        body.put("metaData", metaData);
        send("POST", installationId + "/userInfo", body, callback);
    }

    /** attributes: [{attribute, value}], negative values decrement. */
    public void incrementAttribute(String installationId, JSONArray attributes, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("attributes", attributes);
        send("POST", installationId + "/incrementAttribute", body, callback);
    }

    public void updateDeviceToken(final Map<String, Object> body, final Callback callback) {
        send("PUT", id + "/deviceToken", body, new Callback() {
            @Override
            public void onSuccess(Object value) {
                setDeviceToken((String) body.get("deviceToken"));
                if (callback != null) callback.onSuccess(value);
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) callback.onFailure(t);
            }
        });
    }

    public void addTag(String[] tags, Callback callback) {
        sendTags("add", tags, callback);
    }

    public void removeTag(String[] tags, Callback callback) {
        sendTags("remove", tags, callback);
    }

    public void events(Map<String, Object> body, Callback callback) {
        send("POST", id + "/events", body, callback);
    }

    /** Answers the deep link and label kept for this install, or null when there is no deep link. */
    public void deferredDeepLink(String installationId, final Callback<DeferredData> callback) {
        repository.adapter.request("GET", repository.collection() + "/" + installationId + "/deferredDeepLink", null,
                new com.MRR.NZV.MRR.NZV.NZV_2() {
                    @Override
                    public void onSuccess(String response) {
                        DeferredData data;
                        try {
                            JSONObject json = new JSONObject(response);
                            data = json.isNull("deepLink") ? null : new DeferredData(Uri.parse(json.getString("deepLink")),
                                    json.isNull("label") ? null : json.getString("label"));
                        } catch (JSONException e) {
                            callback.onFailure(e);
                            return;
                        }
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onFailure(t);
                    }
                });
    }

    private void sendTags(String operation, String[] tags, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        body.put(operation, tags);
        send("POST", id + "/tags", body, callback);
    }

    /** Sends to {@code installations/<path>}; a null callback is allowed. It gets the answer as a model. */
    private void send(String method, String path, Map<String, ?> body, final Callback callback) {
        repository.adapter.request(method, repository.collection() + "/" + path, body, new com.MRR.NZV.MRR.NZV.NZV_2() {
            @Override
            public void onSuccess(String response) {
                KEM model;
                try {
                    model = repository.createModel(KEM.parse(response));
                } catch (JSONException e) {
                    onError(e);
                    return;
                }
                if (callback != null) callback.onSuccess(model);
            }

            @Override
            public void onError(Throwable t) {
                if (callback != null) callback.onFailure(t);
            }
        });
    }
}
