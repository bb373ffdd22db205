/*
 * Taps each of 020's five choices. Each tap must set the certificate type to index + 1 and open
 * the matching camera screen.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web020Activity;

/** Job 16: 020 sets the chosen document type and opens its camera screen. */
public class DocumentChoiceTest extends AppTestBase {
    /**
     * Expected screen for each index: indexes 0, 1 and 3 open 021; indexes 2 and 4 open 023.
     */
    private static final String[] CAMERA = {"Camera021Activity", "Camera021Activity", "Camera023Activity",
        "Camera021Activity", "Camera023Activity"};

    @Test
    public void eachDocumentSetsItsTypeAndCamera() throws Exception {
        login();
        FeatureManager.setHonninKu(0);
        Web020Activity web = open(Web020Activity.class);
        for (int index = 0; index < 5; index++) {
            tap(web, "mnbpo://select/020.html?index=" + index);
            // For example, index 0 sets type 1 and index 4 sets type 5.
            assertEquals(index + 1, FeatureManager.getCertificateType());
            assertEquals(CAMERA[index], nextScreen(web));
        }
    }
}
