/*
 * Moves the main looper's clock to test the session timer, and uses Robolectric lifecycle
 * controllers to pause and stop screens while the process importance or screen state is changed.
 * timeout() reads the limit from resources, so every timing follows
 * R.integer.time_session_timeout.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web004Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web005Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web010Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web011Activity;

/** Jobs 19 and 20: session timeout without a touch, and logout when the app goes to the background. */
public class SessionTest extends AppTestBase {

    private void idleFor(long millis) {
        // Runs every main-looper message that falls due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private long timeout() {
        return app.getResources().getInteger(R.integer.time_session_timeout);
    }

    @Test
    public void timeoutWithoutATouchClearsTheTargetAndReturnsTo010() throws Exception {
        login();
        FeatureManager.setMynumber("123456789018");
        Web011Activity method = open(Web011Activity.class);
        // A touch 1000 ms before the limit restarts the timer: 2000 ms later, 1000 ms past the
        // first deadline, the screen is still open and the number kept.
        idleFor(timeout() - 1000);
        method.onUserInteraction();
        idleFor(2000);
        assertFalse(method.isFinishing());
        assertEquals("123456789018", FeatureManager.getMynumber());
        // A full limit after the touch passes the restarted deadline, which clears the number and
        // finishes the screen with 010.html.
        idleFor(timeout());
        assertEquals("", FeatureManager.getMynumber());
        assertEquals("010.html", finishedWith(method));
    }

    @Test
    public void timeoutCancelsTheRunningCall() throws Exception {
        FeatureManager.decideAccount(KEY);
        Web004Activity login = open(Web004Activity.class);
        tap(login, "mnbpo://login/004.html?password=" + PASSWORD);
        // The timeout falls while the login call is pending, and closeDialog2 takes down the
        // waiting dialog.
        idleFor(timeout());
        assertEquals("javascript:closeDialog2();", js(login));
        // The call's late result must neither open a screen nor show an error.
        runServices();
        assertNull(nextScreen(login));
        assertNull(errorDialog());
    }

    @Test
    public void backgroundAfterLoginReturnsTo004() throws Exception {
        login();
        ActivityController<Web005Activity> home =
                Robolectric.buildActivity(Web005Activity.class, new Intent(app, Web005Activity.class)).setup();
        // A stop while the process still counts as foreground does not log out.
        home.pause().stop();
        assertFalse(home.get().isFinishing());
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        // With the app's own process reported as cached, the next stop is expected to log out.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // restart and resume bring the screen back first, so a second stop can happen.
        home.restart().resume().pause().stop();
        assertEquals("004.html", finishedWith(home.get()));
    }

    @Test
    public void screenOffLogsOut() throws Exception {
        login();
        ActivityController<Web010Activity> family =
                Robolectric.buildActivity(Web010Activity.class, new Intent(app, Web010Activity.class)).setup();
        // With the screen reported off, a single stop finishes with 004.html, with no process
        // change.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        family.pause().stop();
        assertEquals("004.html", finishedWith(family.get()));
    }
}
