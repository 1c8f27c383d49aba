/*
 * Runs each user-attribute operation through the client and waits until PushTestBase's server
 * shows the result in the installation's userInfo. The overridden setup queues an increment before
 * registration, so the first check also covers calls made before the installation exists.
 * getUserAttributes is read last, once the server's answer has reached the client.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.lorredex.push.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The service applies each attribute operation; getUserAttributes shows its answer. */
@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest extends PushTestBase {

    private JSONObject info() {
        // Before registration the id may be null; String.valueOf then looks up "null", finds
        // nothing, and info() returns an empty object.
        JSONObject installation = server.installations().get(String.valueOf(AdpPushClient.get().getInstallationId()));
        JSONObject info = installation == null ? null : installation.optJSONObject("userInfo");
        return info == null ? new JSONObject() : info;
    }

    /** Waits until the service holds key:value (as JSON text), or no key when value is null. */
    private void await(String key, String value) throws Exception {
        // For key "score" and value "3", this waits for the text "score":3 in the serialized
        // userInfo.
        Host.await(() -> value == null ? !info().has(key) : info().toString().contains("\"" + key + "\":" + value));
    }

    @Before
    @Override
    public void startHost() throws Exception {
        // Before the first registration, an increment waits for the installation to be sent.
        assertFalse(AdpPushClient.get().isRegistered());
        AdpPushClient.get().incrementUserAttribute("visits");
        super.startHost();
    }

    @Test
    public void attributesAreSetChangedAndShown() throws Exception {
        AdpPushClient client = loginAndConnect("alice");
        // The increment queued before registration, given with no amount, arrives once after login
        // as 1.
        await("visits", "1");

        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("age", 30);
        attributes.put("birth", new Datetime(1000));
        client.setUserAttributes(attributes);
        await("birth", "1000");
        Bundle bundle = new Bundle();
        bundle.putSerializable("joined", new Datetime(2000));
        client.setUserAttributes(bundle);
        await("joined", "2000");
        client.addToUserAttributeArray("pets", new String[]{"cat", "dog"});
        await("pets", "[\"cat\",\"dog\"]");
        client.removeFromUserAttributeArray("pets", "cat");
        await("pets", "[\"dog\"]");

        client.incrementUserAttribute("score", 5);
        await("score", "5");
        // Decrements send the negated amount.
        client.decrementUserAttribute("score", 2);
        // Sending the 2 negated takes score from 5 to 3; the map form below then takes off 1 more,
        // leaving 2.
        await("score", "3");
        HashMap<String, Double> less = new HashMap<>();
        less.put("score", 1d);
        client.decrementUserAttribute(less);
        await("score", "2");

        client.unsetUserAttribute("age");
        await("age", null);
        Host.await(() -> !client.getUserAttributes().containsKey("age"));
        HashMap<String, Object> shown = client.getUserAttributes();
        // Values are read as Number because the parsed answer may hold any numeric type.
        assertEquals(1000L, ((Number) shown.get("birth")).longValue());
        assertEquals(2.0, ((Number) shown.get("score")).doubleValue(), 0);
        assertEquals("[dog]", String.valueOf(shown.get("pets")));
    }
}
