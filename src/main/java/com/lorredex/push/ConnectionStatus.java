package com.lorredex.push;

/**
 * State of the realtime connection; posted on the event bus when it changes.
 */
public enum ConnectionStatus {
    /**
     * The starting state, before any connection attempt.
     */
    NOT_INITIALIZED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
