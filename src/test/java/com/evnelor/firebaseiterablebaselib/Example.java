/*
 * Drives the library the way a host app would: it configures Iterable, registers for push, tracks
 * an event, updates the user, creates a Firebase app and configures Appboy, then starts
 * MyJobService's job by hand with a token extra. The listener counts down a latch on each token,
 * and the run waits for two of them, one from configureAppboy and one from the job.
 */
package com.evnelor.firebaseiterablebaselib;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.app.job.JobParameters;
import android.os.PersistableBundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app's part, under Robolectric, printing the library's log lines:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Set before any library call, so every Log line, including the IterableApi request lines,
        // is printed to standard output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        FirebaseIterableBaseLib lib = FirebaseIterableBaseLib.getInstance();
        CountDownLatch tokens = new CountDownLatch(2);
        lib.setOnEventListener(new FirebaseIterableBaseLib.OnEventListener() {
            @Override
            public void onTokenRefresh(String token) {
                System.out.println("listener got token: " + token);
                tokens.countDown();
            }

            @Override
            public void onGettingCardCount(int count) {
            }
        });
        lib.configureIterable(activity, "example-api-key", "123456789");
        lib.registerForPush("ann@example.com", FirebaseIterableBaseLib.REGISTER_PUSH_BY_EMAIL, activity);
        lib.track("purchase", new JSONObject().put("sku", "A-1"), activity);
        lib.updateUser(new JSONObject().put("plan", "gold"));
        lib.initializeFirebaseApp("1:123456789:android:1", "example-key", "123456789", "example", "example-app", activity);
        lib.configureAppboy("example-server-key", "123456789", activity);

        // As Android's JobScheduler would: start the service, then the job with a "token" extra.
        JobParameters params = mock(JobParameters.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("token", "token-from-job");
        when(params.getExtras()).thenReturn(extras);
        Robolectric.setupService(MyJobService.class).onStartJob(params);
        // The result of await is ignored, so if fewer than two tokens arrive within five seconds
        // the run still ends without failing.
        tokens.await(5, TimeUnit.SECONDS);
    }
}
