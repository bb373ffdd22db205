/*
 * Builds the splash with Robolectric, answers its camera request through answer(), then moves the
 * main looper on by the splash delay before looking at what it started. Three cases are covered:
 * granted up front, refused with a rationale, where the splash asks again and 001 waits until
 * granted, and refused with no rationale, where it does not ask again and 001 opens. Each check of
 * started screens comes after the delay.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.belmevo.mnbpo.mynumberbpo.activity.SplashActivity;

/** Job 1: the splash asks for the camera permission, then opens 001. */
public class StartTest extends AppTestBase {
    /**
     * Must be at least the splash's own delay, or the Web001 checks run too early.
     */
    private static final Duration SPLASH = Duration.ofMillis(2000);

    @Test
    public void splashOpensWeb001AfterTheDelay() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing starts before the delay, even with the permission granted.
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH);
        assertEquals("Web001Activity", nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionIsAskedAgain() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The request object is kept so later checks can tell, by identity, whether a new request
        // was made.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // A true rationale makes the refusal count as one the user may reconsider.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answer(splash, PackageManager.PERMISSION_DENIED);
        // A different request object shows the splash asked again.
        assertNotSame(asked, shadowOf(splash).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH);
        // startedScreens drains every started intent, so the later check sees only what started
        // after this point.
        assertFalse(startedScreens(splash).contains("Web001Activity"));
        answer(splash, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH);
        assertTrue(startedScreens(splash).contains("Web001Activity"));
    }

    @Test
    public void permissionRefusedForGoodIsNotAskedAgainAndOpensWeb001() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answer(splash, PackageManager.PERMISSION_DENIED);  // 「今後表示しない」
        // The same request object shows no second request was made.
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH);
        assertEquals("Web001Activity", nextScreen(splash));
    }

    private static List<String> startedScreens(Activity activity) {
        List<String> screens = new ArrayList<>();
        // The loop ends only when nextScreen returns null, so nextScreen must consume each intent
        // it returns.
        for (String screen = nextScreen(activity); screen != null; screen = nextScreen(activity)) {
            screens.add(screen);
        }
        return screens;
    }

    /** The system's answer to the permission request. */
    private static void answer(SplashActivity splash, int result) {
        // The extras use the keys the framework reads for a permission answer, with one CAMERA
        // entry in each so names and results line up by index.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The who prefix routes this to the activity's permission result handling with request
        // code 1.
        shadowOf(splash).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data);
    }
}
