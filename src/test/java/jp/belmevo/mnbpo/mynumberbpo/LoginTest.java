package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web004Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web006Activity;
import model.CommonLibraryResultCode;

/** Jobs 7 and 8: login on 004 and password change on 006. */
public class LoginTest extends AppTestBase {
    /**
     * The current password follows this prefix and the new one is appended as &new=, e.g. CHANGE +
     * PASSWORD + "&new=newpass9".
     */
    private static final String CHANGE = "mnbpo://changepassword/006.html?current=";

    @Test
    public void rightPasswordOpensHome() throws Exception {
        FeatureManager.decideAccount(KEY);
        Web004Activity login = open(Web004Activity.class);
        tap(login, "mnbpo://login/004.html?password=" + PASSWORD);
        // I000002 is expected before runServices, so the waiting dialog is up while the login call
        // is still pending.
        assertEquals("javascript:showDialog2('I000002');", js(login));
        runServices();
        assertEquals("Web005Activity", nextScreen(login));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndChangeIsOffered() throws Exception {
        FeatureManager.decideAccount(KEY);
        Web004Activity login = open(Web004Activity.class);
        tap(login, "mnbpo://login/004.html?password=pass9999");
        runServices();
        assertEquals("E004001", errorDialog());
        // A failed login starts no screen, yet the same screen still honours the link to 006.
        assertNull(nextScreen(login));
        tap(login, "mnbpo://changepage/006.html");
        assertEquals("Web006Activity", nextScreen(login));
    }

    @Test
    public void newPasswordIsInForce() throws Exception {
        FeatureManager.decideAccount(KEY);
        Web006Activity change = open(Web006Activity.class);
        tap(change, CHANGE + PASSWORD + "&new=newpass9");
        runServices();
        assertEquals("javascript:showDialog2('I006001');", js(change));
        // Besides the dialog, the change is proved by the old password now failing and newpass9
        // succeeding.
        assertEquals(CommonLibraryResultCode.CLRESULT_NG, FeatureManager.login(PASSWORD).resultCode);
        assertEquals(CommonLibraryResultCode.CLRESULT_OK, FeatureManager.login("newpass9").resultCode);
    }

    @Test
    public void wrongCurrentPasswordShowsTheError() throws Exception {
        FeatureManager.decideAccount(KEY);
        Web006Activity change = open(Web006Activity.class);
        tap(change, CHANGE + "pass9999&new=newpass9");
        runServices();
        assertEquals("E006001", errorDialog());
        // A refused change leaves PASSWORD in force.
        assertEquals(CommonLibraryResultCode.CLRESULT_OK, FeatureManager.login(PASSWORD).resultCode);
    }
}
