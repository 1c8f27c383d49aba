package com.lorredex.push;

/**
 * How much the SDK logs: a level lets its own messages and all more severe ones through;
 * NONE silences the SDK.
 */
public enum LogLevel {
    /**
     * Declaration order is severity: Logger compares ordinals, so keep levels in this order.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    NONE
}
