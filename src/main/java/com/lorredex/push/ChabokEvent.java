package com.lorredex.push;

import org.json.JSONObject;

/**
 * A purchase to track: the revenue, an optional currency and optional extra data.
 */
public class ChabokEvent {
    /**
     * Package-private with no getters; currency and data stay null unless set.
     */
    double revenue;
    JSONObject data;
    String currency;

    public ChabokEvent(double revenue) {
        this.revenue = revenue;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
