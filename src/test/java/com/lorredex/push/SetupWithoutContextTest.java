package com.lorredex.push;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorredex.push.config.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: without setApplicationContext, configureEnvironment throws as documented. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetupWithoutContextTest {

    @Test
    public void configureEnvironmentNeedsAContext() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> AdpPushClient.configureEnvironment(Environment.SANDBOX));
        assertTrue(e.getMessage().contains("setApplicationContext"));
    }
}
