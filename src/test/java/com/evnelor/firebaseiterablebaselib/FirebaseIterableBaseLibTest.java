/*
 * Tests the FirebaseIterableBaseLib singleton under Robolectric by what its calls leave behind:
 * request lines logged by the IterableApi stub, messages under the FirebaseAppboyBaseLib tag, apps
 * in the FirebaseApp stub's list, Appboy's shared preferences and tokens passed to a listener.
 * setUp clears the listener and configures Iterable before every test, and each test sets the user
 * it needs rather than relying on one left by another. Effects that may appear after a call
 * returns are polled for with await.
 */
package com.evnelor.firebaseiterablebaselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseIterableBaseLibTest {
    /** Collects the tokens that the library hands to the app. */
    static class TokenListener implements FirebaseIterableBaseLib.OnEventListener {
        /**
         * A blocking queue lets a test wait with a timeout for a token that may be delivered on
         * another thread.
         */
        final BlockingQueue<String> tokens = new LinkedBlockingQueue<>();

        @Override
        public void onTokenRefresh(String token) {
            tokens.add(token);
        }

        @Override
        public void onGettingCardCount(int count) {
        }
    }

    /**
     * Tests compare logged messages with this text by equality, so any change to the wording the
     * library logs makes them fail.
     */
    private static final String NOT_CONFIGURED = "Appboy not configured please use Appboy.configure";
    private final FirebaseIterableBaseLib lib = FirebaseIterableBaseLib.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        lib.setOnEventListener(null);
        lib.configureIterable(activity, "api-key", "42");
    }

    /**
     * Keeps only messages at exactly the given priority, in logging order, so ERROR lines never
     * mix with the INFO request lines.
     */
    private static List<String> logs(String tag, int level) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.type == level)
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private static JSONObject lastRequest(String path) throws Exception {
        List<String> sent = logs("IterableApi", Log.INFO);
        String last = sent.get(sent.size() - 1);
        assertTrue(last, last.startsWith("POST " + path + " {"));
        return new JSONObject(last.substring(last.indexOf('{')));
    }

    /**
     * Up to 100 checks 50 ms apart, about five seconds, then one final assertion, so a condition
     * that never holds fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The INFO message may be logged after the call returns, so it is polled for.
     */
    private void initializeFirebaseApp(String name) throws InterruptedException {
        lib.initializeFirebaseApp("1:42:android:1", "firebase-key", "42", "project", name, activity);
        await(() -> logs("FirebaseAppboyBaseLib", Log.INFO).contains("App initialization requested"));
    }

    private SharedPreferences appboyPreferences() {
        return activity.getApplicationContext().getSharedPreferences("com.evnelor.appboy", Context.MODE_PRIVATE);
    }

    @Test
    public void configureIterableLetsPushRegistrationNameThisApp() throws Exception {
        lib.registerForPush("ann@example.com", FirebaseIterableBaseLib.REGISTER_PUSH_BY_EMAIL, activity);
        JSONObject body = lastRequest("/api/users/registerDeviceToken");
        assertEquals("ann@example.com", body.getString("email"));
        // The stub takes applicationName from the context given to IterableApi.initialize, so
        // matching this activity's package shows which context configureIterable passed on.
        JSONObject device = body.getJSONObject("device");
        assertEquals(activity.getPackageName(), device.getString("applicationName"));
        assertEquals("GCM", device.getString("platform"));
        assertFalse(device.getString("token").isEmpty());
    }

    @Test
    public void registerForPushIgnoresTheCaseOfRegisterBy() throws Exception {
        // registerBy in a case other than the constant's still picks registration by user id, and
        // the next call shows the same for email.
        lib.registerForPush("user-7", "REGISTER_PUSH_BY_USERID", activity);
        JSONObject body = lastRequest("/api/users/registerDeviceToken");
        assertEquals("user-7", body.getString("userId"));
        assertFalse(body.has("email"));
        lib.registerForPush("ann@example.com", "Register_Push_By_Email", activity);
        assertEquals("ann@example.com", lastRequest("/api/users/registerDeviceToken").getString("email"));
    }

    @Test
    public void setEmailAndSetUserIdReplaceEachOther() throws Exception {
        lib.setEmail("ann@example.com");
        // The stub clears the email when a user id is set and the reverse, so the later call
        // decides the one user key in the body.
        lib.setUserId("user-7");
        lib.track("opened", activity);
        JSONObject body = lastRequest("/api/events/track");
        assertEquals("user-7", body.getString("userId"));
        assertFalse(body.has("email"));
        lib.setEmail("ann@example.com");
        lib.track("opened", activity);
        body = lastRequest("/api/events/track");
        assertEquals("ann@example.com", body.getString("email"));
        assertFalse(body.has("userId"));
    }

    @Test
    public void updateUserSendsTheDataFields() throws Exception {
        lib.setUserId("user-7");
        lib.updateUser(new JSONObject().put("plan", "gold"));
        JSONObject body = lastRequest("/api/users/update");
        assertEquals("user-7", body.getString("userId"));
        assertEquals("gold", body.getJSONObject("dataFields").getString("plan"));
    }

    @Test
    public void trackSendsTheEventWithAndWithoutData() throws Exception {
        lib.setEmail("ann@example.com");
        lib.track("opened", activity);
        JSONObject body = lastRequest("/api/events/track");
        assertEquals("opened", body.getString("eventName"));
        // track without data passes null, and putOpt omits a null value, so no dataFields key
        // appears.
        assertFalse(body.has("dataFields"));
        lib.track("bought", new JSONObject().put("sku", "A-1"), activity);
        body = lastRequest("/api/events/track");
        assertEquals("bought", body.getString("eventName"));
        assertEquals("A-1", body.getJSONObject("dataFields").getString("sku"));
    }

    @Test
    public void updateEmailRenamesTheCurrentUser() throws Exception {
        lib.setEmail("old@example.com");
        lib.updateEmail("new@example.com");
        JSONObject body = lastRequest("/api/users/updateEmail");
        // The stub names the user currentEmail or currentUserId here, and after a sent request
        // replaces its email only when one was set, as the next checks show.
        assertEquals("old@example.com", body.getString("currentEmail"));
        assertEquals("new@example.com", body.getString("newEmail"));
        lib.track("opened", activity);
        assertEquals("new@example.com", lastRequest("/api/events/track").getString("email"));
        lib.setUserId("user-7");
        lib.updateEmail("ann@example.com");
        assertEquals("user-7", lastRequest("/api/users/updateEmail").getString("currentUserId"));
    }

    @Test
    public void callsWithoutAUserAreNotSent() throws Exception {
        // An email left by an earlier test would let these calls through, so it is cleared first;
        // each of the five calls then logs one ERROR.
        lib.setEmail(null);
        lib.updateUser(new JSONObject());
        lib.track("opened", activity);
        lib.track("bought", new JSONObject(), activity);
        lib.updateEmail("new@example.com");
        lib.registerForPush(null, FirebaseIterableBaseLib.REGISTER_PUSH_BY_EMAIL, activity);
        assertTrue(logs("IterableApi", Log.INFO).isEmpty());
        assertEquals(5, logs("IterableApi", Log.ERROR).size());
    }

    @Test
    public void initializeFirebaseAppMakesTheNamedAppOnce() throws Exception {
        initializeFirebaseApp("first-app");
        assertEquals(1, FirebaseApp.getApps(activity).stream().filter(app -> app.getName().equals("first-app")).count());
        // Clears earlier lines so the check below can only match what the repeated call logs,
        // which should report that the app is already initialized.
        ShadowLog.reset();
        lib.initializeFirebaseApp("1:42:android:1", "firebase-key", "42", "project", "first-app", activity);
        assertTrue(logs("FirebaseAppboyBaseLib", Log.INFO).contains("App with first-app already initialized"));
    }

    @Test
    public void configureAppboyHandsTheListenerATokenForTheCallersSender() throws Exception {
        TokenListener listener = new TokenListener();
        lib.setOnEventListener(listener);
        lib.configureAppboy("server-key", "42", activity);
        // The token expected is the default instance's for sender 42 and scope FCM, and poll waits
        // up to five seconds in case delivery comes later.
        assertEquals(FirebaseInstanceId.getInstance().getToken("42", "FCM"), listener.tokens.poll(5, TimeUnit.SECONDS));
        assertFalse(lib.isAppboyConfigured(activity));
    }

    @Test
    public void registerTokenWithBrazeStoresNothingWhileAppboyIsNotConfigured() {
        lib.registerTokenWithBraze("42", "FCM", activity);
        assertTrue(logs("FirebaseAppboyBaseLib", Log.ERROR).contains(NOT_CONFIGURED));
        assertFalse(appboyPreferences().contains("firebase_token"));
        assertFalse(lib.isRegisteredWithBraze(activity));
    }

    @Test
    public void registerTokenWithBrazeStoresTheTokenOfTheInitializedApp() throws Exception {
        // Sets the flag directly, with commit so it is written before the library reads it,
        // instead of going through configureAppboy.
        appboyPreferences().edit().putBoolean("is_appboy_configured", true).commit();
        initializeFirebaseApp("braze-app");
        lib.registerTokenWithBraze("42", "FCM", activity);
        await(() -> lib.isRegisteredWithBraze(activity));
        FirebaseApp app = FirebaseApp.getApps(activity).stream().filter(a -> a.getName().equals("braze-app")).findFirst().get();
        // The stored token must come from the named app's instance, not the default one; in the
        // stub each instance has its own random id, so the two differ.
        assertEquals(FirebaseInstanceId.getInstance(app).getToken("42", "FCM"), appboyPreferences().getString("firebase_token", null));
    }

    @Test
    public void appboyCallsReturnWhileAppboyIsNotConfigured() {
        assertFalse(lib.isAppboyConfigured(activity));
        lib.logCustomEvent("opened", activity);
        lib.logCustomEventWithProperties("opened", "branch", "location", activity);
        lib.setSession("user-7", activity);
        lib.setCustomAttribute("plan", "gold", activity);
        lib.changeUser("user-7", activity);
        assertEquals(5, logs("FirebaseAppboyBaseLib", Log.ERROR).stream().filter(NOT_CONFIGURED::equals).count());
    }
}
