/*
 * Checks that MyJobService takes the "token" string from the job's extras and hands it to the
 * library's listener, and that the job ends at once whether or not a listener is set.
 */
package com.evnelor.firebaseiterablebaselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {
    private final MyJobService service = Robolectric.setupService(MyJobService.class);
    private final JobParameters params = mock(JobParameters.class);

    private void scheduleWithToken(String token) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("token", token);
        when(params.getExtras()).thenReturn(extras);
    }

    @Test
    public void onStartJobHandsTheTokenToTheListener() {
        FirebaseIterableBaseLibTest.TokenListener listener = new FirebaseIterableBaseLibTest.TokenListener();
        FirebaseIterableBaseLib.getInstance().setOnEventListener(listener);
        scheduleWithToken("token-1");
        // false from onStartJob means the job's work is already done, so no jobFinished call is
        // expected; onStopJob returning false asks for no reschedule.
        assertFalse(service.onStartJob(params));
        // poll without a timeout passes only if the token was delivered before onStartJob
        // returned.
        assertEquals("token-1", listener.tokens.poll());
        assertFalse(service.onStopJob(params));
    }

    @Test
    public void onStartJobWithoutAListenerFinishes() {
        FirebaseIterableBaseLib.getInstance().setOnEventListener(null);
        scheduleWithToken("token-1");
        assertFalse(service.onStartJob(params));
    }
}
