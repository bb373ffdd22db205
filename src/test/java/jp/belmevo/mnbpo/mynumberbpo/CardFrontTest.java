/*
 * Checks the card-front step. 015's capture stores the shot under TYPE_CERTIFICATE1 and leads to
 * 115. 115 checks the number already set in the library and either opens 012 or shows an error
 * dialog.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Camera015Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web115Activity;
import model.CardType;

/** Job 14: the card front shot on 015 is kept and 115 checks the number read before. */
public class CardFrontTest extends AppTestBase {

    @Test
    public void frontIsKeptAndValidNumberGoesTo012() throws Exception {
        login();
        FeatureManager.setHonninKu(0);
        // The number is set directly, as 113 does after reading the card back.
        FeatureManager.setMynumber("123456789018");
        camera("PERSON_ID_F;;19800115");
        Camera015Activity camera = open(Camera015Activity.class);
        surface(camera);
        tap(camera, "mnbpo://capture/015.html");
        // After the capture, the stored front image has a non-empty BASE64 form.
        assertFalse(FeatureManager.getImageFile(CardType.TYPE_CERTIFICATE1).isEmpty());
        Web115Activity web = open(next(camera), Web115Activity.class);
        assertEquals("Web012Activity", nextScreen(web));
    }

    @Test
    public void invalidNumberShowsItsError() throws Exception {
        login();
        FeatureManager.setHonninKu(0);
        FeatureManager.setMynumber("123456789012");
        // 123456789012 is rejected with E015002, and the 11-digit number below with E015001. In
        // both cases 115 starts no next screen.
        assertNull(nextScreen(open(Web115Activity.class)));
        assertEquals("E015002", errorDialog());
        FeatureManager.setMynumber("12345678901");
        assertNull(nextScreen(open(Web115Activity.class)));
        assertEquals("E015001", errorDialog());
    }
}
