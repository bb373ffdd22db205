/*
 * Checks the card-back step. Each test logs in and selects member 0, then builds a picture holding
 * a QR code of a text. The picture goes either to 013's camera or straight into the bytes 113
 * reads. The test then runs the services and checks the page script or native dialog that follows.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.PixelFormat;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.activity.Camera013Activity;
import jp.belmevo.mnbpo.mynumberbpo.activity.Web113Activity;
import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraView;

/** Job 13: the card shot on 013 is recognised on 113, each outcome gives its dialog. */
public class CardCaptureTest extends AppTestBase {

    @Test
    public void cardBackIsReadThenChangesPage() throws Exception {
        login();
        FeatureManager.setHonninKu(0);
        camera("PERSON_ID_R;123456789018;19800115");
        Camera013Activity camera = open(Camera013Activity.class);
        // After the system's surface callbacks, the preview's own surfaceChanged is called again
        // at 480x640 so its resulting height can be checked.
        surface(camera);
        CameraView preview = camera.findViewById(R.id.camera_view);
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 480, 640);
        // The height comes from 640 × 320 / 480 = 426.67, truncated to 426.
        assertEquals(426, preview.getHeight());  // 640x480 upright on the 320x414 screen: 320x426, unstretched
        tap(camera, "mnbpo://capture/013.html");
        Intent shot = next(camera);
        // The shot is 600 wide and as tall as the preview. 113 receives both sizes as intent
        // extras.
        assertEquals(600, shot.getIntExtra("imageWidth", 0));
        assertEquals(426, shot.getIntExtra("imageHeight", 0));
        Web113Activity web = open(shot, Web113Activity.class);
        runServices();
        // This QR text leads to message E013008 and stores its number in the library, which the
        // next line reads back.
        assertEquals("javascript:showMessageDialog('E013008');", js(web));
        assertEquals("123456789018", FeatureManager.getMynumber());
        tap(web, "mnbpo://changepage/015.html");
        assertEquals("Camera015Activity", nextScreen(web));
        tap(web, "mnbpo://changepage/012.html");
        assertEquals("Web012Activity", nextScreen(web));
    }

    @Test
    public void eachRecognitionOutcomeHasItsDialog() throws Exception {
        login();
        FeatureManager.setHonninKu(0);
        // Each text differs from this one in a single place, and each change picks a different
        // message. A number ending 012 instead of 018 gives E013005, an empty number gives
        // E013004, and 19991231 in place of 19800115 gives E013003.
        assertEquals("E013007", message("MYNUMBER_F;123456789018;19800115"));
        assertEquals("E013005", message("MYNUMBER_F;123456789012;19800115"));
        assertEquals("E013004", message("MYNUMBER_F;;19800115"));
        assertEquals("E013003", message("MYNUMBER_F;123456789018;19991231"));
        assertEquals("E013006", message("PERSON_ID_R;123456789018;19991231"));
        assertEquals("E013001", message("PERSON_ID_F;;19800115"));
        assertEquals("E013002", message("MYNUMBER_R;;19800115"));
        // These cases never reach a page message and raise a native error dialog instead. A
        // picture with no QR code gives E000024, bytes that are not an image give E000023, and the
        // last three texts give E000021, E000022 and E000025.
        recognise(jpeg(null));
        assertEquals("E000024", errorDialog());
        recognise("not a picture".getBytes());
        assertEquals("E000023", errorDialog());
        recognise(jpeg("DRIVER;;19800115"));
        assertEquals("E000021", errorDialog());
        recognise(jpeg("NG_COORD;;"));
        assertEquals("E000022", errorDialog());
        recognise(jpeg("PERSON_ID_R;;19800115"));
        assertEquals("E000025", errorDialog());
    }

    /** The message dialog 113 shows for a card whose QR code holds the text. */
    private String message(String text) throws Exception {
        // Keeps only the code inside showMessageDialog('...'). If the last script is something
        // else, the string comes back unchanged and the comparison fails on the full script.
        return js(recognise(jpeg(text))).replaceAll(".*showMessageDialog\\('(\\w+)'\\);", "$1");
    }

    /** Opens 113 as 013 does for a shot, and runs the recognition. */
    private Web113Activity recognise(byte[] shot) throws Exception {
        App.setSavedBytes(shot);
        // Passes the same 600x426 size that the first test saw 013 hand to 113.
        Intent intent = new Intent(app, Web113Activity.class).putExtra("imageWidth", 600).putExtra("imageHeight", 426);
        Web113Activity web = open(intent, Web113Activity.class);
        runServices();
        return web;
    }

    /** A white 600x426 JPEG, with a QR code of the text when there is one. */
    private static byte[] jpeg(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(text, 600, 426), "jpg", out);
        return out.toByteArray();
    }
}
