/*
 * Builds a real stack of screens by tapping links on the top one and opening the intent it
 * started, then taps a back or exit link and lets unwind pass results down. screens and started
 * grow in step, so started.get(i - 1) is the intent screen i - 1 used to open screen i. pages()
 * then reports what each screen finished with, or its class name if it stayed open.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web002Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web004Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web010Activity;

/** Job 21: back, exit and reset links unwind the screens through finishWithPage and onActivityResult. */
public class NavigationTest extends AppTestBase {
    /**
     * The page value every screen is expected to finish with after the exit link, compared as is.
     */
    private static final String EXIT = "096EC600-DC9B-40B8-82FB-79A8C8E5D6A1";
    /**
     * Screens in the order opened; index 0 is the bottom and stays first.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Always one entry shorter than screens, because the bottom screen is opened directly, not
     * from a link.
     */
    private final List<Intent> started = new ArrayList<>();

    @Test
    public void backTo010FinishesEveryScreenAbove010() throws Exception {
        login();
        screens.add(open(Web010Activity.class));
        push("mnbpo://select/010.html?index=1");
        push("mnbpo://select/011.html?index=1");
        push("mnbpo://input/016.html?mynumber=123456789018");
        tap(top(), "mnbpo://back/010.html");
        unwind();
        // With four screens, index 0 (the bottom 010) stays open and reports its class name, while
        // indexes 1 to 3 all finished with 010.html.
        assertEquals("[Web010Activity, 010.html, 010.html, 010.html]", pages().toString());
    }

    @Test
    public void exitFrom010FinishesEveryScreen() throws Exception {
        FeatureManager.decideAccount(KEY);
        screens.add(open(Web004Activity.class));
        push("mnbpo://login/004.html?password=" + PASSWORD);
        push("mnbpo://changepage/010.html");
        tap(top(), "mnbpo://exit/");
        unwind();
        // The stack is 004, the Web005 screen login opened, and 010; exit finishes all three, down
        // to and including the bottom.
        assertEquals("[" + EXIT + ", " + EXIT + ", " + EXIT + "]", pages().toString());
    }

    @Test
    public void backKeyLeavesTheParentOpen() throws Exception {
        login();
        screens.add(open(Web010Activity.class));
        push("mnbpo://select/010.html?index=1");
        // Both down and up are sent, as a real key press delivers them.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(top().isFinishing());
        unwind();
        // After the back result reaches 010 through unwind, 010 must stay open: a plain back
        // closes only the top screen.
        assertFalse(screens.get(0).isFinishing());
    }

    @Test
    public void resetRestartsAtTheSplashWithTheTaskCleared() throws Exception {
        Web002Activity web002 = open(Web002Activity.class);
        tap(web002, "mnbpo://reset/002.html");
        Intent splash = next(web002);
        // The regex strips everything up to the last dot, so only the simple class name is
        // compared.
        assertEquals("SplashActivity", splash.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each is set while letting other flags through.
        assertEquals(flags, splash.getFlags() & flags);
        assertTrue(web002.isFinishing());
        // Reset finishes 002 without a page result.
        assertNull(finishedWith(web002));
    }

    private Activity top() {
        return screens.get(screens.size() - 1);
    }

    /** Taps the link on the top screen and opens the screen it started. */
    private void push(String link) throws Exception {
        tap(top(), link);
        runServices();
        // runServices comes first so a link that needs a call, such as login, has started its next
        // screen before it is read.
        Intent intent = next(top());
        started.add(intent);
        // Class.forName plus asSubclass turns the intent's component into the Activity class to
        // open; a component that is not an Activity throws ClassCastException.
        screens.add(open(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class)));
    }

    /** Hands each finished screen's result to the screen below it, as the system does. */
    private void unwind() {
        // Walks down from the top and stops at the first screen still open; receiveResult may make
        // the parent finish in its turn, which the next isFinishing check sees, so a cascade
        // unwinds exactly as far as screens finish, and index 0 has no parent to receive.
        for (int i = screens.size() - 1; i > 0 && screens.get(i).isFinishing(); i--) {
            Activity child = screens.get(i);
            shadowOf(screens.get(i - 1)).receiveResult(started.get(i - 1), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
    }

    /** Each screen's page result (finishedWith), or its class name while it stays. */
    private List<String> pages() {
        List<String> pages = new ArrayList<>();
        for (Activity screen : screens) {
            pages.add(screen.isFinishing() ? finishedWith(screen) : screen.getClass().getSimpleName());
        }
        return pages;
    }
}
