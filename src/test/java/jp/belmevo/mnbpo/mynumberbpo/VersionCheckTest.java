/*
 * Opens 001, runs the version check service and reads the dialog script the page is given; the
 * server's answer comes from a file, and two tests point mnbpo.server at their own. Cases: the
 * same version closes the dialog (or shows I001003 on Wi-Fi), another version shows E001001 with a
 * store link, and a missing file shows E001002 with a retry.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.belmevo.mnbpo.mynumberbpo.activity.Web001Activity;

/** Job 3: after 001's page loads the app version is checked against the server's. */
public class VersionCheckTest extends AppTestBase {
    /**
     * A single key-down event; the tests expect back to react to it alone.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void sameVersionClosesTheDialogBackAsksChangepageOpens002() throws Exception {
        Web001Activity web001 = open(Web001Activity.class);
        runServices();
        assertEquals("javascript:closeDialog2();", js(web001));
        web001.dispatchKeyEvent(BACK);
        // After a good check, back asks with I001001 instead of closing 001.
        assertEquals("javascript:showDialog2('I001001');", js(web001));
        assertFalse(web001.isFinishing());
        tap(web001, "mnbpo://changepage/002.html");
        assertEquals("Web002Activity", nextScreen(web001));
    }

    @Test
    public void sameVersionOnWifiShowsI001003() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Giving the active network Wi-Fi capabilities turns the same-version result into I001003
        // rather than a closed dialog.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        Web001Activity web001 = open(Web001Activity.class);
        runServices();
        assertEquals("javascript:showDialog2('I001003');", js(web001));
    }

    @Test
    public void otherServerVersionShowsE001001AndVersionupOpensTheStore() throws Exception {
        File server = File.createTempFile("server", ".json");
        server.deleteOnExit();
        // stubs/server.json is read from the working directory, and only its "1.0.0" string
        // becomes "2.0.0", so the rest of the answer stays as stubbed.
        String json = new String(Files.readAllBytes(new File("stubs/server.json").toPath()), StandardCharsets.UTF_8);
        Files.write(server.toPath(), json.replace("\"1.0.0\"", "\"2.0.0\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("mnbpo.server", server.getPath());
        Web001Activity web001 = open(Web001Activity.class);
        runServices();
        assertEquals("javascript:showDialog2('E001001');", js(web001));
        web001.dispatchKeyEvent(BACK);  // no I001001 without a good check
        assertEquals("javascript:showDialog2('E001001');", js(web001));
        tap(web001, "mnbpo://versionup/001.html");
        Intent store = next(web001);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void unreachableServerShowsE001002AndRetryChecksAgain() throws Exception {
        // A path to no file makes the server unreachable.
        System.setProperty("mnbpo.server", "target/no-such-server.json");
        Web001Activity web001 = open(Web001Activity.class);
        runServices();
        assertEquals("javascript:showDialog2('E001002');", js(web001));
        tap(web001, "mnbpo://retry/001.html");
        // Retry shows I001002 at once, before the check runs again, and the second failure brings
        // E001002 back.
        assertEquals("javascript:showDialog2('I001002');", js(web001));
        runServices();
        assertEquals("javascript:showDialog2('E001002');", js(web001));
    }
}
