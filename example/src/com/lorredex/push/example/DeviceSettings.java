package com.lorredex.push.example;

import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Provider;
import java.security.Security;

/**
 * What the device has before the example app starts (Robolectric runs this before each test's
 * Application.onCreate): its Android id, and Android's password-based ciphers. On Android those
 * come from Bouncy Castle, which takes a salt of any length; the JDK's own ones, first here, want
 * 8 bytes, so the SDK's storage could not encrypt with the device id as its salt.
 */
public class DeviceSettings implements TestEnvironmentLifecyclePlugin {

    /**
     * Robolectric calls this before each test's Application.onCreate, so ExampleApp and the SDK
     * already find the id and the ciphers in place.
     */
    @Override
    public void onSetupApplicationState() {
        // A fixed id, so the storage salt derived from it is the same in every test.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f3e2b1a9c8d7e6f");
        // Position 1 puts these ahead of every installed provider, so a PBE lookup reaches Bouncy
        // Castle before the JDK.
        Security.insertProviderAt(new AndroidPbe(), 1);
    }

    private static final class AndroidPbe extends Provider {
        AndroidPbe() {
            super("AndroidPBE", "1", "Bouncy Castle's password-based ciphers, ahead of the JDK's as on Android");
            for (Service s : new BouncyCastleProvider().getServices()) {
                if ((s.getType().equals("Cipher") || s.getType().equals("SecretKeyFactory")) && s.getAlgorithm().startsWith("PBE")) {
                    // Only PBE ciphers and key factories are copied, with no aliases or
                    // attributes, so every other algorithm still comes from the JDK's providers.
                    putService(new Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), null, null));
                }
            }
        }
    }
}
