/*
 * Checks the confirmation page 012. On opening, the page runs a script showing the card image or a
 * continue message. Send then either registers the selected member through the services and
 * answers with a dialog, or moves on to 020.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Base64;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web012Activity;
import model.CardType;

/** Job 15: 012 shows the member, the number and the card, and send registers. */
public class ConfirmationTest extends AppTestBase {
    /**
     * The page shows these three bytes as AQID inside setImage.
     */
    private static final byte[] CARD = {1, 2, 3};

    @Test
    public void sendRegistersTheMember() throws Exception {
        login();
        FeatureManager.setHonninKu(2);
        FeatureManager.setMynumber("123456789018");
        // Stored with length 3, width 600 and height 426.
        FeatureManager.setImage(CardType.TYPE_MYNUMBER, CARD, CARD.length, 600, 426);
        Web012Activity web = open(Web012Activity.class);
        assertEquals("javascript:setImage('" + Base64.getEncoder().encodeToString(CARD) + "');", js(web));
        assertFalse(registered(2));
        tap(web, "mnbpo://send/012.html");
        // I000002 shows as soon as send is tapped, before runServices does the registration; the
        // result dialog replaces it afterwards.
        assertEquals("javascript:showDialog2('I000002');", js(web));
        runServices();
        assertEquals("javascript:showDialog2('I012001');", js(web));
        assertTrue(registered(2));
    }

    @Test
    public void lastUnregisteredMemberGetsI012002() throws Exception {
        // Uses the second test account. Registering member 0 there leaves nobody unregistered, so
        // the result is I012002 rather than the I012001 of the first test.
        FeatureManager.decideAccount("MNBPO-0002-TEST");
        FeatureManager.login("pass5678");
        FeatureManager.setHonninKu(0);
        FeatureManager.setMynumber("123456789018");
        Web012Activity web = open(Web012Activity.class);
        tap(web, "mnbpo://send/012.html");
        runServices();
        assertEquals("javascript:showDialog2('I012002');", js(web));
        assertTrue(registered(0));
    }

    @Test
    public void mainMemberWithContinueGoesOnTo020() throws Exception {
        login();
        FeatureManager.setHonninKu(0);
        FeatureManager.setMynumber("123456789018");
        Web012Activity web = open(Web012Activity.class);
        // On the first account, member 0 gets the continue message, and send then opens 020
        // without registering.
        assertEquals("javascript:setContinueMessage();", js(web));
        tap(web, "mnbpo://send/012.html");
        assertEquals("Web020Activity", nextScreen(web));
        assertFalse(registered(0));
    }

    @Test
    public void refusedRegistrationShowsTheServerError() throws Exception {
        login();
        FeatureManager.setHonninKu(2);
        // The registration refuses 123456789012, so the native error E012001 shows and the member
        // stays unregistered.
        FeatureManager.setMynumber("123456789012");
        Web012Activity web = open(Web012Activity.class);
        tap(web, "mnbpo://send/012.html");
        runServices();
        assertEquals("E012001", errorDialog());
        assertFalse(registered(2));
    }

    private static boolean registered(int honninKu) {
        // Reads registration state from the library's family list. If getFamilyInfo returns null,
        // the test fails with NullPointerException rather than getting false.
        return FeatureManager.getFamilyInfo().familyList.stream().anyMatch(m -> m.honninKu == honninKu && m.registered);
    }
}
