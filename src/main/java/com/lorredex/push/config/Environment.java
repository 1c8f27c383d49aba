package com.lorredex.push.config;

/**
 * The push service environment an app is configured for; null means development.
 */
public enum Environment {
    SANDBOX,
    /**
     * Development has no constant, so callers must handle a null environment.
     */
    PRODUCTION
}
