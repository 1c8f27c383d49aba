package com.lorredex.push;

/**
 * Told when the app comes to the foreground or goes to the background.
 */
public interface AppListener {
    /**
     * The class of the activity now in front.
     */
    void onBecameForeground(Class activity);

    void onBecameBackground();
}
