package com.lorredex.push.config;

/**
 * The app's credentials and switches for one environment, read from the app's string resources
 * by the subclass's init() when the configuration is created.
 */
public abstract class PushConfiguration {
    String apiKey;
    String appId;
    String username;
    String password;
    boolean realtime;
    boolean pushEnabled;

    PushConfiguration() {
        // init() runs before subclass field initializers, so a subclass field it sets could be
        // reset afterwards. It should fill only these base fields.
        init();
    }

    public abstract String environment();

    abstract void init();

    /**
     * The value comes back unchanged unless a subclass overrides this.
     */
    String resolveValue(String value) {
        return value;
    }

    public String appId() {
        return appId;
    }

    public String apiKey() {
        return apiKey;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public boolean realtime() {
        return realtime;
    }

    public boolean pushNotification() {
        return pushEnabled;
    }
}
