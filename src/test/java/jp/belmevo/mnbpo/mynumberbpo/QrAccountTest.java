/*
 * Covers the QR path: the camera screen reads KEY into the same slot as a typed number,
 * getMynumber, and 103 decides the account for whatever is stored there, starting 004 on success.
 * The two cancel tests check that a cancel with no call running does not stop the next decision,
 * and that a cancel during one drops its result.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Camera003Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web103Activity;

/** Jobs 5 and 6: the QR code is read on 003 and its account decided on 103. */
public class QrAccountTest extends AppTestBase {
    private static final String CANCEL = "mnbpo://cancel/003.html";

    @Test
    public void qrCodeIsReadAndKept() throws Exception {
        camera(KEY);
        Camera003Activity qr = open(Camera003Activity.class);
        surface(qr);
        // Reading happens as soon as the surface is up; no tap is needed.
        assertEquals(KEY, FeatureManager.getMynumber());
        assertEquals("Web103Activity", nextScreen(qr));
    }

    @Test
    public void knownKeyOpensLogin() throws Exception {
        FeatureManager.setMynumber(KEY);
        Web103Activity account = open(Web103Activity.class);
        runServices();
        assertEquals("Web004Activity", nextScreen(account));
    }

    @Test
    public void unknownOrEmptyKeyIsRefused() throws Exception {
        FeatureManager.setMynumber("MNBPO-9999-TEST");
        Web103Activity unknown = open(Web103Activity.class);
        runServices();
        // An unknown key fails only after its call runs, with E003002.
        assertEquals("E003002", errorDialog());
        assertNull(nextScreen(unknown));
        FeatureManager.setMynumber("");
        // An empty key is refused at once with E003001, and no service is started for it.
        assertEquals("javascript:showDialog2('E003001');", js(open(Web103Activity.class)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelWithNoCallLeavesTheNextDecisionAlone() throws Exception {
        FeatureManager.setMynumber("");
        // Cancelling while nothing runs must leave no state behind: a fresh 103 for KEY still
        // opens 004.
        tap(open(Web103Activity.class), CANCEL);
        FeatureManager.setMynumber(KEY);
        Web103Activity account = open(Web103Activity.class);
        runServices();
        assertEquals("Web004Activity", nextScreen(account));
    }

    @Test
    public void cancelStopsTheRunningDecision() throws Exception {
        FeatureManager.setMynumber(KEY);
        Web103Activity account = open(Web103Activity.class);
        tap(account, CANCEL);
        assertTrue(account.isFinishing());
        // Cancel finishes 103 with a result that names no page.
        assertNull(shadowOf(account).getResultIntent().getStringExtra("page"));
        runServices();
        // The decision begun on open still runs after the cancel, but its success must not open
        // 004.
        assertNull(nextScreen(account));
    }
}
