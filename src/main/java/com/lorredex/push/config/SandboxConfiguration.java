/*
 * Holds the sandbox settings, which ConnectionClient.getConfiguration returns for
 * Environment.SANDBOX. init() fills the inherited fields from the app's string resources, read
 * through AdpPushClient.getContext(): four text values pass through resolveValue and two flags
 * through Boolean.parseBoolean.
 */
package com.lorredex.push.config;

import com.lorredex.push.AdpPushClient;

final class SandboxConfiguration extends PushConfiguration {

    @Override
    public final String environment() {
        return "sandbox";
    }

    @Override
    public final void init() {

            apiKey = resolveValue(ResourceStringReader.getResourceString(AdpPushClient.getContext(), "S_S_AY"));
            appId = resolveValue(ResourceStringReader.getResourceString(AdpPushClient.getContext(), "S_S_AD"));
            username = resolveValue(ResourceStringReader.getResourceString(AdpPushClient.getContext(), "S_S_UE"));
            password = resolveValue(ResourceStringReader.getResourceString(AdpPushClient.getContext(), "S_S_PD"));
            // parseBoolean gives true only for "true" in any letter case, so an empty string gives
            // false.
            realtime = Boolean.parseBoolean(ResourceStringReader.getResourceString(AdpPushClient.getContext(), "S_N_RE"));
            pushEnabled = Boolean.parseBoolean(ResourceStringReader.getResourceString(AdpPushClient.getContext(), "S_N_PN"));

    }
}
