package com.lorredex.push;

/**
 * Life-cycle steps of the app and its registration, posted on the event bus.
 */
public enum AppState {
    INITIALIZED,
    PROTECTED_GRANT_NEEDED,
    LAUNCH,
    INSTALL,
    FOREGROUND,
    BACKGROUND,
    REGISTERING,
    REGISTERED
}
