// Stand-in for the REST client's model repository (a push service API client): it makes models
// of one remote class and calls that class's remote methods.
package com.MRR.NZV.NZV;

import com.MRR.NZV.NZV.NZV.HUI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UFF {
    final LMH adapter;
    final String className;

    UFF(LMH adapter, String className) {
        this.adapter = adapter;
        this.className = className;
    }

    /** The collection route of this class's models, e.g. "installations". */
    String collection() {
        return className + "s";
    }

    public KEM createModel(Map<String, ? extends Object> parameters) {
        KEM model = new KEM(this);
        model.putAll(parameters);
        return model;
    }

    /** POSTs the parameters to {@code <class>/<method>} and hands the raw response body on. */
    public void invokeStaticMethod(String method, Map<String, ? extends Object> parameters,
                                   com.MRR.NZV.MRR.NZV.NZV_2 callback) {
        adapter.request("POST", className + "/" + method, parameters, callback);
    }

    /** Asks for a verification code for the mobile number; the answer comes back as a model. */
    public void requestCode(String mobile, final HUI<KEM> callback) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", mobile);
        invokeStaticMethod("requestCode", parameters, new com.MRR.NZV.MRR.NZV.NZV_2() {
            @Override
            public void onSuccess(String response) {
                KEM model;
                try {
                    model = createModel(KEM.parse(response));
                } catch (JSONException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(model);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
