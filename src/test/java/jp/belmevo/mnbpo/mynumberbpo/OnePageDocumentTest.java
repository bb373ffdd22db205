/*
 * Runs the one-page document path for member 0: choose index 0 on 020, shoot on 021, let 121
 * recognise the shot, then show and send it on 022. camera(text) decides what the shot shows; its
 * last field is the birthday, accepted as 19800115 and refused as 19991231.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Camera021Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web020Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web022Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web121Activity;

/** Job 17: the document shot on 021 is recognised on 121, shown on 022 and sent. */
public class OnePageDocumentTest extends AppTestBase {

    @Before
    public void mainMemberWithNumberRead() {
        login();
        // Member 0 is chosen, which the send check later reads back through familyList.get(0).
        FeatureManager.setHonninKu(0);
        FeatureManager.setMynumber("123456789018");
    }

    @Test
    public void recognisedDocumentIsShownAndSent() throws Exception {
        Web121Activity recognition = shoot("PERSON_ID_F;;19800115");
        Web022Activity web = open(next(recognition), Web022Activity.class);
        // The page must get one setImage1 call whose argument is only Base64 characters.
        assertTrue(js(web).matches("javascript:setImage1\\('[A-Za-z0-9+/=]+'\\);"));
        tap(web, "mnbpo://send/022.html");
        runServices();
        assertEquals("javascript:showDialog2('I012001');", js(web));
        assertTrue(FeatureManager.getFamilyInfo().familyList.get(0).registered);
    }

    @Test
    public void wrongDocumentOrBirthdayIsRefused() throws Exception {
        // A document that is not the chosen card fails the type check with E000021, while the
        // right card with another birthday gets past it and fails on 121 with E021001.
        shoot("DRIVER;;19800115");
        assertEquals("E000021", errorDialog());
        Web121Activity recognition = shoot("PERSON_ID_F;;19991231");
        assertEquals("javascript:showMessageDialog('E021001');", js(recognition));
    }

    /** Chooses the My Number card on 020 and shoots one showing the text. */
    private Web121Activity shoot(String text) throws Exception {
        Activity choice = open(Web020Activity.class);
        tap(choice, "mnbpo://select/020.html?index=0");
        Camera021Activity camera = open(next(choice), Camera021Activity.class);
        camera(text);
        surface(camera);
        tap(camera, "mnbpo://capture/021.html");
        Web121Activity recognition = open(next(camera), Web121Activity.class);
        // Recognition runs here, so callers can read its dialog or next screen straight away.
        runServices();
        return recognition;
    }
}
