/*
 * Checks that 002's link to 003 waits for the settings copy started from 001. If the copy has
 * finished, the camera opens at once. If it is still running, I000001 shows, and the camera opens
 * once runServices ends the copy. If the copy fails, E000999 shows and no camera opens.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

import jp.belmevo.mnbpo.mynumberbpo.activity.Web001Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web002Activity;
import jp.belmevo.mnbpo.mynumberbpo.app.App;

/** Job 4: 002's changepage 003 opens the QR camera once the settings copy is done. */
public class GuideTest extends AppTestBase {

    @Test
    public void changepage003OpensTheCameraWhenTheCopyIsDone() throws Exception {
        Web001Activity web001 = open(Web001Activity.class);
        // Runs 001's copy to completion before 002 is opened.
        runServices();
        Web002Activity web002 = open002(web001);
        tap(web002, "mnbpo://changepage/003.html");
        assertEquals("Camera003Activity", nextScreen(web002));
    }

    @Test
    public void whileTheCopyRunsI000001ThenTheCameraOpensWhenItEnds() throws Exception {
        Web002Activity web002 = open002(open(Web001Activity.class));  // 001's copy not run yet
        tap(web002, "mnbpo://changepage/003.html");
        // With the copy still pending, the tap only shows I000001 and starts nothing.
        assertEquals("javascript:showDialog2('I000001');", js(web002));
        assertNull(next(web002));
        runServices();
        assertEquals("Camera003Activity", nextScreen(web002));
    }

    @Test
    public void failedCopyWhileWaitingShowsE000999AndNoCamera() throws Exception {
        // Replaces the Configfiles folder with a plain file of the same name so the copy fails.
        // The folder delete succeeds only if config.ini was its only entry, which the assertTrue
        // checks.
        File settings = new File(app.getFilesDir(), "Configfiles");
        new File(settings, "config.ini").delete();
        assertTrue(settings.delete() && settings.createNewFile());
        App.serviceStarted = true;  // the copy 001 started is still running: 002 starts it again
        Web002Activity web002 = open(Web002Activity.class);
        tap(web002, "mnbpo://changepage/003.html");
        runServices();
        assertEquals("E000999", errorDialog());
        assertNull(next(web002));
    }

    private static Web002Activity open002(Web001Activity web001) throws Exception {
        tap(web001, "mnbpo://changepage/002.html");
        // 002 is opened from the intent 001 started, as the system would open it.
        return open(next(web001), Web002Activity.class);
    }
}
