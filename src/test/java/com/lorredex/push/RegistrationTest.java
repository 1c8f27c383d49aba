/*
 * Exercises login, logout, the tag, attribute, event and hash login forms, and the device token
 * against the server's stored installations, reading the record through saved() after each step.
 * The @Before method adds a listener that collects AppState and PushStatus events into a
 * synchronized list and waits for the connection, so every test starts connected and can check
 * which events were posted. login() waits for the callback and asserts that it reports the user
 * id; the tests on failure or ordering call client.login directly.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorredex.push.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Log in, log out, the device token; and the rules registration rests on. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends PushTestBase {
    private AdpPushClient client;
    /**
     * Synchronized, because events are added while the waits read the list.
     */
    private final List<Object> posted = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void registered() throws Exception {
        client = AdpPushClient.get();
        // A plain object whose public onEvent methods receive one event type each, AppState or
        // PushStatus.
        client.addListener(new Object() {
            public void onEvent(AppState state) {
                posted.add(state);
            }

            public void onEvent(PushStatus status) {
                posted.add(status);
            }
        });
        Host.await(RegistrationTest::connected);
    }

    /** What the service holds for this installation. */
    private JSONObject saved() {
        // Looked up by the installation id on the server.
        return server.installations().get(client.getInstallationId());
    }

    private void login(String user) throws Exception {
        Result<String> result = new Result<>();
        client.login(user, result);
        Host.await(result::done);
        // A successful login reports the user id itself as its value.
        assertEquals(user, result.value);
    }

    @Test
    public void loginSavesTheInstallationAndStartsTheService() throws Exception {
        login("alice");
        assertTrue(client.isRegistered());
        assertTrue(client.isLoggedIn());
        assertEquals("alice", client.getUserId());
        assertEquals("alice", saved().getString("userId"));
        // REGISTERED is posted right after the callback.
        Host.await(() -> posted.contains(AppState.REGISTERED) && connected());
    }

    @Test
    public void eachLoginFormDoesItsPartOnceRegistered() throws Exception {
        // This form takes no callback, so the test waits on the stored record instead.
        client.login("carol", new String[]{"vip"});
        Host.await(() -> "carol".equals(saved().optString("userId")) && saved().optString("tags").contains("vip"));
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("age", 30);
        client.login("dave", attributes);
        // The attributes are stored under userInfo, so its text contains 30.
        Host.await(() -> "dave".equals(saved().optString("userId")) && saved().optString("userInfo").contains("30"));
        client.login("erin", "signup", new JSONObject().put("plan", "pro"));
        // The event form records a track event whose topic contains /track/signup/, made for this
        // installation.
        Host.await(() -> server.events().stream().anyMatch(event -> event.optString("topic").contains("/track/signup/")
                && event.optString("installationId").equals(client.getInstallationId())));
        // The second argument of the two-string form is stored as userHash.
        client.login("frank", "hash-1");
        Host.await(() -> "frank".equals(saved().optString("userId")) && "hash-1".equals(saved().optString("userHash")));
    }

    @Test
    public void invalidUserIdsFailThroughTheCallback() throws Exception {
        String before = client.getUserId();
        // Rejected ids: empty, the literal "null", blank, and ids with a space, /, #, + or *, plus
        // 65 characters; 64 characters is the limit and is accepted below.
        for (String id : new String[]{"", "null", "  ", "a b", "a/b", "a#b", "a+b", "a*b", "x".repeat(65)}) {
            Result<String> result = new Result<>();
            client.login(id, result);
            // Checked without a wait, so the failure must be reported before login returns; the id
            // is the assertion message and names the failing case.
            assertTrue(id, result.failure instanceof IllegalArgumentException);
        }
        // None of the rejected logins changed the user.
        assertEquals(before, client.getUserId());
        login("y".repeat(64));
    }

    @Test
    public void logoutRegistersAgainAsAGuest() throws Exception {
        login("alice");
        String installation = client.getInstallationId();
        client.logout();
        Host.await(() -> !"alice".equals(saved().optString("userId")));
        String guest = client.getUserId();
        assertFalse(client.isLoggedIn());
        // The guest id is 32 lower-case hex digits.
        assertTrue(guest.matches("[0-9a-f]{32}"));
        // Logout keeps the installation and only changes the user on it.
        assertEquals(installation, client.getInstallationId());
        assertEquals(guest, saved().getString("userId"));
        assertTrue(saved().getBoolean("isGuest"));
    }

    @Test
    public void aGuestKeepsItsIdUntilSomeoneLogsIn() throws Exception {
        login("alice");
        client.logout();
        Host.await(() -> !client.isLoggedIn() && client.getUserId().equals(saved().optString("userId")));
        String guest = client.getUserId();
        // A second logout while already a guest keeps the same guest id.
        client.logout();
        login(guest);
        assertEquals(guest, client.getUserId());
        // Logging in with the guest id succeeds, but the client still counts as a guest.
        assertFalse(client.isLoggedIn());
        login("bob");
        client.logout();
        Host.await(() -> !client.isLoggedIn());
        // Only a logout that follows a real user's login makes a new guest id.
        assertNotEquals(guest, client.getUserId());
    }

    @Test
    public void anotherUserTakesOverTheSameInstallation() throws Exception {
        login("alice");
        String installation = client.getInstallationId();
        login("bob");
        assertEquals(installation, client.getInstallationId());
        // The previous user is kept as reregisteredFrom, both on the client and in the stored
        // record.
        assertEquals("alice", client.getReregisteredFrom());
        assertEquals("bob", saved().getString("userId"));
        assertEquals("alice", saved().getString("reregisteredFrom"));
    }

    @Test
    public void aLoginDuringARegistrationRunsAfterIt() throws Exception {
        Result<String> alice = new Result<>();
        Result<String> bob = new Result<>();
        client.login("alice", alice);
        // Issued while alice's registration is still running; each callback gets its own id, and
        // the stored user ends as bob, so bob's login ran after alice's.
        client.login("bob", bob);
        Host.await(() -> alice.done() && bob.done());
        assertEquals("alice", alice.value);
        assertEquals("bob", bob.value);
        assertEquals("bob", saved().getString("userId"));
    }

    @Test
    public void aRefusedSaveFailsThenIsRetried() throws Exception {
        login("fay");
        // The server refuses the next request, and the failure message contains 503.
        server.failNext(1);
        Result<String> result = new Result<>();
        client.login("gina", result);
        // The callback hears the failure first, then FailInstallationReq is posted.
        Host.await(() -> result.done() && posted.contains(PushStatus.FailInstallationReq));
        assertTrue(result.failure.getMessage().contains("503"));
        // The refused save left the stored record on fay.
        assertEquals("fay", saved().getString("userId"));
        // The retry comes after at least 32 seconds.
        Host.pump(30000);
        Host.await(() -> "gina".equals(saved().optString("userId")));
    }

    @Test
    public void theDeviceTokenReachesTheInstallationAndIsRefreshed() throws Exception {
        // The token that Firebase reports reaches the stored installation without any call from
        // the test.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Host.await(() -> token.equals(saved().optString("deviceToken")));
        // A new token from the messaging service replaces the stored one.
        new ChabokFirebaseMessaging().onNewToken("fresh-token");
        Host.await(() -> "fresh-token".equals(saved().optString("deviceToken")));
        NotificationUtil forced = new NotificationUtil("forced-token");
        // With force update set, notify sends the token to the installation.
        forced.setForceUpdate(true);
        client.notify(forced);
        Host.await(() -> "forced-token".equals(saved().optString("deviceToken")));
    }
}
