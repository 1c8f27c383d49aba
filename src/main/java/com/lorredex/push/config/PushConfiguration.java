package com.lorredex.push.config;

/**
 * The app's credentials and switches for one environment, read from the app's string resources
 * by the subclass's init() when the configuration is created.
 */
public abstract class PushConfiguration {
    String accessKey;
    String secretKey;
    String serverUrl;
    String serverPort;
    boolean autoReconnect;
    boolean pushEnabled;

    PushConfiguration() {
        init();
    }

    public abstract String environment();

    abstract void init();

    String resolveValue(String value) {
        return value;
    }

    public String appId() {
        return secretKey;
    }

    public String apiKey() {
        return accessKey;
    }

    public String username() {
        return serverUrl;
    }

    public String password() {
        return serverPort;
    }

    public boolean realtime() {
        return autoReconnect;
    }

    public boolean pushNotification() {
        return pushEnabled;
    }
}
