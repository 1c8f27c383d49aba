package com.lorredex.push;

/**
 * Result of an asynchronous SDK call: exactly one of the two methods is called.
 */
public interface Callback<T> {
    void onSuccess(T value);

    /**
     * No value is delivered on failure; t carries the cause.
     */
    void onFailure(Throwable t);
}
