/*
 * Runs the two-page document path for member 0: choose a document on 020 and shoot its first page
 * on 023. 123 then either recognises the shot (index 2 here) or keeps the image unchecked (index
 * 4), and 024 shoots the second page before 025 shows both and sends. The @Before matches the
 * one-page test: logged in, member 0 chosen, number stored.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Camera023Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Camera024Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web020Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web025Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web123Activity;
import model.CardType;

/** Job 18: two shots (023 recognised on 123 for type 3, kept otherwise, then 024) are shown on 025 and sent. */
public class TwoPageDocumentTest extends AppTestBase {

    @Before
    public void mainMemberWithNumberRead() {
        login();
        FeatureManager.setHonninKu(0);
        FeatureManager.setMynumber("123456789018");
    }

    @Test
    public void driverLicenceBothSidesAreShownAndSent() throws Exception {
        // Index 2 is recognised, so runServices must run before 123 starts the second camera.
        Web123Activity first = shoot(2, "DRIVER;;19800115");
        runServices();
        Camera024Activity camera = open(next(first), Camera024Activity.class);
        surface(camera);
        tap(camera, "mnbpo://capture/024.html");
        // The second shot is stored as TYPE_CERTIFICATE2 as soon as it is captured, before 025
        // opens.
        assertFalse(FeatureManager.getImageFile(CardType.TYPE_CERTIFICATE2).isEmpty());
        Web025Activity web = open(next(camera), Web025Activity.class);
        // 025 gets one setImage2 call whose argument is only Base64 characters.
        assertTrue(js(web).matches("javascript:setImage2\\('[A-Za-z0-9+/=]+'\\);"));
        tap(web, "mnbpo://send/025.html");
        runServices();
        assertEquals("javascript:showDialog2('I012001');", js(web));
        assertTrue(FeatureManager.getFamilyInfo().familyList.get(0).registered);
    }

    @Test
    public void otherDocumentIsKeptWithoutRecognition() throws Exception {
        // With index 4 nothing is read, yet the first image is kept as TYPE_CERTIFICATE1 and 024
        // opens without runServices.
        Web123Activity first = shoot(4, "nothing to read");
        assertFalse(FeatureManager.getImageFile(CardType.TYPE_CERTIFICATE1).isEmpty());
        assertEquals("Camera024Activity", nextScreen(first));
    }

    @Test
    public void wrongDocumentOrBirthdayIsRefused() throws Exception {
        // Text accepted as the card on the one-page path is the wrong document for index 2, giving
        // E000021; the right document with another birthday gives E023001 on 123.
        shoot(2, "PERSON_ID_F;;19800115");
        runServices();
        assertEquals("E000021", errorDialog());
        Web123Activity first = shoot(2, "DRIVER;;19991231");
        runServices();
        assertEquals("javascript:showMessageDialog('E023001');", js(first));
    }

    /** Chooses the document of that index on 020 and shoots its first page showing the text. */
    private Web123Activity shoot(int index, String text) throws Exception {
        Activity choice = open(Web020Activity.class);
        tap(choice, "mnbpo://select/020.html?index=" + index);
        Camera023Activity camera = open(next(choice), Camera023Activity.class);
        camera(text);
        surface(camera);
        tap(camera, "mnbpo://capture/023.html");
        // Unlike the one-page helper this runs no services, so each caller decides when
        // recognition runs.
        return open(next(camera), Web123Activity.class);
    }
}
