package com.lorredex.push;

/**
 * Device changes the push service reacts to; DeviceIdChange makes it subscribe again.
 */
public enum DeviceEvents {
    /**
     * The only event defined here.
     */
    DeviceIdChange
}
