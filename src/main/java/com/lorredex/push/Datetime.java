package com.lorredex.push;

import java.util.Date;

/**
 * A date value for event data and user attributes; the SDK sends it as epoch milliseconds and
 * marks it as a date.
 */
public class Datetime extends Date {

    /**
     * Holds the current time, as the no-argument Date constructor does.
     */
    public Datetime() {
    }

    /**
     * time is in epoch milliseconds.
     */
    public Datetime(long time) {
        super(time);
    }
}
