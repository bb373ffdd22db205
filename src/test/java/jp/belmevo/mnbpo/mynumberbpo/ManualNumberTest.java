/*
 * Feeds typed numbers to 016 and checks that only a valid one is stored through FeatureManager and
 * leads on to Web012Activity, while a refused one shows its error code and starts nothing.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web016Activity;

/** Job 12: the number typed on 016 is checked, kept and confirmed on 012. */
public class ManualNumberTest extends AppTestBase {
    private static final String INPUT = "mnbpo://input/016.html?mynumber=";

    @Test
    public void validNumberIsKept() throws Exception {
        Web016Activity input = open(Web016Activity.class);
        tap(input, INPUT + "123456789018");
        assertEquals("123456789018", FeatureManager.getMynumber());
        assertEquals("Web012Activity", nextScreen(input));
    }

    @Test
    public void wrongNumbersAreRefused() throws Exception {
        Web016Activity input = open(Web016Activity.class);
        // Each pair is the typed number and its expected code: eleven digits give E016001, and
        // twelve digits that differ from the valid number only in the last digit give E016002.
        String[][] cases = {{"12345678901", "E016001"}, {"123456789012", "E016002"}};
        for (String[] c : cases) {
            tap(input, INPUT + c[0]);
            // The typed number is the assertion message, so a failure names its case; each refusal
            // must also leave getMynumber empty.
            assertEquals(c[0], "javascript:showDialog2('" + c[1] + "');", js(input));
            assertNull(c[0], nextScreen(input));
            assertEquals(c[0], "", FeatureManager.getMynumber());
        }
    }
}
