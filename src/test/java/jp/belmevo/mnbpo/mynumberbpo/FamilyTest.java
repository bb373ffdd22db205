/*
 * Checks the home page 005, the family list 010 and the input method page 011 through the scripts
 * each page runs and the screen it opens next. One test installs a WebView shadow that records
 * every loaded URL, so that a script run before the last one can be checked.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web005Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web010Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web011Activity;

/** Jobs 9, 10 and 11: home (005), family (010) and input method (011) after login. */
public class FamilyTest extends AppTestBase {

    /** Keeps every script a page ran (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptsWebView extends ShadowWebView {
        /**
         * This list is static, so it collects across activities and tests.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, so the base shadow still tracks the last URL
            // that js() reads.
            SCRIPTS.add(url);
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = ScriptsWebView.class)
    public void homeShowsCompanyAndMainMember() throws Exception {
        // Cleared first because the list outlives each test.
        ScriptsWebView.SCRIPTS.clear();
        login();
        Web005Activity home = open(Web005Activity.class);
        // setCompany runs before setName, so only the recorded list can show it; js() returns just
        // the last script.
        assertTrue(ScriptsWebView.SCRIPTS.contains("javascript:setCompany('ベルメボ商事株式会社');"));
        assertEquals("javascript:setName('山田 太郎');", js(home));
        tap(home, "mnbpo://changepage/010.html");
        assertEquals("Web010Activity", nextScreen(home));
    }

    @Test
    public void familyButtonsAndSelection() throws Exception {
        login();
        Web010Activity family = open(Web010Activity.class);
        // Names, registered flags and a message are passed as array literals; only the second
        // member is already registered.
        assertEquals("javascript:setButtonAndroid(['山田 太郎','山田 花子','山田 一郎'],[false,true,false],"
                + "'扶養家族のマイナンバーも登録してください。');", js(family));
        // The tapped index is stored as honninKu unchanged.
        tap(family, "mnbpo://select/010.html?index=2");
        assertEquals(2, FeatureManager.getHonninKu());
        assertEquals("Web011Activity", nextScreen(family));
    }

    @Test
    public void backKeyAsksI010001() throws Exception {
        login();
        Web010Activity family = open(Web010Activity.class);
        // Back on 010 asks for confirmation with I010001 instead of leaving the page.
        family.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:showDialog2('I010001');", js(family));
    }

    @Test
    public void inputMethodOpensCameraOrManualEntry() throws Exception {
        // No login here: on 011, index 0 opens the card camera and index 1 the manual entry page.
        Web011Activity method = open(Web011Activity.class);
        tap(method, "mnbpo://select/011.html?index=0");
        assertEquals("Camera013Activity", nextScreen(method));
        tap(method, "mnbpo://select/011.html?index=1");
        assertEquals("Web016Activity", nextScreen(method));
    }
}
