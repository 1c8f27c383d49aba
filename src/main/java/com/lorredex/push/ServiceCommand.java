package com.lorredex.push;

/**
 * The commands {@link PushService} carries out, named as its intent actions.
 */
public enum ServiceCommand {
    /**
     * These names are the service's intent action strings, so renaming one changes its action.
     */
    START,
    RESTART,
    KEEP_ALIVE,
    RECONNECT,
    DISCONNECT,
    BackgroundTimeExceeded
}
