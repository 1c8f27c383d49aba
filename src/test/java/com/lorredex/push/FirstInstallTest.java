/*
 * Starts its own server holding a deferred deep link and a label, and sets both link hooks and the
 * install referrer before the activity starts. It then checks the order in which the hooks are
 * told, that the accepted link is opened, and that the referrer and an opened URL reach the
 * server.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Deep links and the install referrer. The app registers first when its activity comes to
 * the front, so the service and the listener are set up before that.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstInstallTest {

    @Test
    public void deferredDeepLinkAndReferrerComeWithTheFirstInstall() throws Exception {
        PushServer server = PushServer.start();
        server.setDeferredDeepLink("app://promo/7", "summer");
        AdpPushClient client = AdpPushClient.get();
        List<String> told = new ArrayList<>();
        client.setOnDeeplinkResponseListener(link -> {
            told.add("declined " + link);
            // Returning false declines the link, and the deferred data listener is asked next.
            return false;
        });
        client.setDeferredDataListener(new DeferredDataListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri link) {
                told.add(link.toString());
                return true;
            }

            @Override
            public void onReferralReceived(String label) {
                told.add(label);
            }
        });
        // Sent before Host.start so the first registration carries it.
        client.sendInstallReferrer("utm_source=news", Host.app());
        Host.start();
        Host.await(() -> told.size() == 3);
        assertEquals(List.of("declined app://promo/7", "app://promo/7", "summer"), told);
        // Opened because launchReceivedDeeplink returned true.
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("app://promo/7", opened.getDataString());
        JSONObject saved = server.installations().get(client.getInstallationId());
        assertEquals("utm_source=news", saved.getString("rawReferrer"));

        // The next registration reads the referrer back as the install referrer.
        client.login("zed");
        // Login registers again, and the test expects the stored raw referrer to come back as
        // referrer.
        Host.await(() -> "utm_source=news".equals(server.installations().get(client.getInstallationId()).optString("referrer")));

        client.appWillOpenUrl(Uri.parse("app://open/1"));
        // Android's JSON text escapes each slash, so the URL is searched for in that form.
        Host.await(() -> server.events().toString().contains("app:\\/\\/open\\/1"));
    }
}
