// Stand-in for the REST client's model (a push service API client): a map of properties, whose
// "id" is the remote id, that can be saved to and deleted from its repository's collection.
package com.MRR.NZV.NZV;

import com.MRR.NZV.NZV.NZV.XTU;
import com.MRR.NZV.NZV.NZV.YCE;
import com.lorredex.push.PushServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KEM {
    private final UFF repository;
    private final HashMap<String, Object> properties = new HashMap<>();

    KEM(UFF repository) {
        this.repository = repository;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public void putAll(Map<String, ? extends Object> values) {
        properties.putAll(values);
    }

    public Object getId() {
        return properties.get("id");
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(properties);
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    /** Creates or updates the model (upsert by id), passing its properties through the hook first. */
    public void save(final XTU callback, YCE interceptor) {
        Map<String, ?> body = interceptor.beforeSendingRequest(toMap());
        repository.adapter.request("POST", repository.collection(), body, new com.MRR.NZV.MRR.NZV.NZV_2() {
            @Override
            public void onSuccess(String response) {
                try {
                    properties.putAll(parse(response));
                } catch (JSONException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void destroy(final XTU callback) {
        repository.adapter.request("DELETE", repository.collection() + "/" + getId(), null, new com.MRR.NZV.MRR.NZV.NZV_2() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /** A JSON object response as nested HashMap/ArrayList values (the SDK's own JSON helper). */
    static HashMap<String, Object> parse(String json) throws JSONException {
        return (HashMap<String, Object>) PushServiceManager.ConnectionClient.fromJson(new JSONObject(json));
    }
}
