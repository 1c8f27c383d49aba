package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.config.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the example app's Application sets the SDK up from its configuration strings. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends PushTestBase {

    @Test
    public void configureEnvironmentReadsTheAppsConfiguration() {
        assertEquals("acme", AdpPushClient.get().getAppId());
        AdpPushClient.configureEnvironment(Environment.PRODUCTION);
        AdpPushClient.configureEnvironment(null);
        assertEquals("acme", AdpPushClient.get().getAppId());
    }
}
