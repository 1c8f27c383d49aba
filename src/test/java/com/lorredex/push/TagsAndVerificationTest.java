/*
 * Drives tag and verification calls through loginAndConnect and PushTestBase's local server. Every
 * call shares one callback, which queues success values as text and failures as Throwables.
 * answer() waits for the next entry, so each call is checked before the next one is made and
 * answers stay in call order.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;

/** Tags on the installation; a verification code issued by the service, then checked. */
@RunWith(RobolectricTestRunner.class)
public class TagsAndVerificationTest extends PushTestBase {
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /**
     * Callbacks may run on other threads; the blocking queue hands their results over to the test
     * thread.
     */
    private final Callback<Object> callback = new Callback<Object>() {
        public void onSuccess(Object value) {
            answers.add(String.valueOf(value));
        }

        public void onFailure(Throwable t) {
            answers.add(t);
        }
    };

    private Object answer() throws Exception {
        Host.await(() -> !answers.isEmpty());
        return answers.take();
    }

    private String tags(AdpPushClient client) {
        // Reads the server's stored record, not the client's; a missing tags array prints as
        // "null".
        return String.valueOf(server.installations().get(client.getInstallationId()).optJSONArray("tags"));
    }

    @Test
    public void tagsAndVerification() throws Exception {
        AdpPushClient client = loginAndConnect("alice");
        client.addTag(new String[]{"vip", "news"}, callback);
        assertTrue(String.valueOf(answer()).contains("tags=[vip, news]"));
        client.removeTag("vip", callback);
        assertTrue(String.valueOf(answer()).contains("tags=[news]"));
        // One empty tag refuses the whole batch.
        client.addTag(new String[]{"sports", ""}, callback);
        assertEquals("addTags: tag is empty", ((Throwable) answer()).getMessage());
        // The server still holds only "news", so the valid "sports" was not added either.
        assertEquals("[\"news\"]", tags(client));

        client.requestVerificationCode("09120000000", "sms", callback);
        assertTrue(String.valueOf(answer()).contains("\"media\":\"sms\""));
        // The issued code is read from the server so the test can send it back for verification.
        String code = server.lastCode("09120000000");
        assertNotNull(code);
        client.verifyUserCode("09120000000", "wrong", callback);
        assertTrue(answer() instanceof Throwable);
        client.verifyUserCode("09120000000", code, callback);
        assertTrue(String.valueOf(answer()).contains("\"verified\":true"));
    }
}
