package jp.belmevo.mnbpo.mynumberbpo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import feature.FeatureManager;
import jp.belmevo.mnbpo.mynumberbpo.app.App;
import stubs.Launch;
import util.ZipUtil;

/**
 * Drives the app as the system would: activities opened from their intents, links tapped,
 * services run from the intents started, the camera pointed at a QR code picture.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String KEY = "MNBPO-0001-TEST";
    protected static final String PASSWORD = "pass1234";
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // static state outlives a test in the sandbox
        App.setNativeLibraryCaller(null);
        App.serviceStarted = App.serviceFinished = false;
        // This clears the private defaultInstance field so subscribers left by an earlier test's
        // activities get no events. It depends on EventBus keeping that field name.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // A server override one test sets must not reach the next.
        System.clearProperty("mnbpo.server");
        // This restores the settings under filesDir/Configfiles, the path FeatureManager gives the
        // library, and undoes any damage an earlier test did.
        new ZipUtil(app).unzip("Configfiles_Android/Configfiles.zip");
    }

    /** Decides the test account and logs in, as 103 and 004 do. */
    protected static void login() {
        FeatureManager.decideAccount(KEY);
        FeatureManager.login(PASSWORD);
    }

    protected <T extends Activity> T open(Class<T> cls) throws Exception {
        return open(new Intent(app, cls), cls);
    }

    protected static <T extends Activity> T open(Intent intent, Class<T> cls) throws Exception {
        return cls.cast(Launch.open(intent));
    }

    protected static void tap(Activity activity, String link) {
        WebView webView = activity.findViewById(R.id.webview);
        // This calls the page's WebViewClient as a tapped link would, then runs the work the
        // handler posted to the main looper.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        idle();
    }

    /** The last script the activity ran in its page. */
    protected static String js(Activity activity) {
        // This is only the last script; earlier ones are lost unless ScriptsWebView is used.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    protected static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following start or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String nextScreen(Activity activity) {
        Intent intent = next(activity);
        if (intent == null) {
            return null;
        }
        // This gives the simple class name, or the action for an intent without a component.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    protected static void runServices() {
        Launch.runServices();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title (the error code) of the native error dialog shown last. */
    protected static String errorDialog() {
        // A dialog from earlier in the same test still answers here if no new one was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The page's result: the page name that finishWithPage handed back. */
    protected static String finishedWith(Activity activity) {
        Intent data = shadowOf(activity).getResultIntent();
        // This is null unless the activity is finishing with a result.
        return activity.isFinishing() && data != null ? data.getStringExtra("page") : null;
    }

    /** Points the camera at a white 800x600 picture holding a QR code of the text. */
    protected static void camera(String text) throws Exception {
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(picture(text, 800, 600), "png", file);
        // The camera reads this picture from the mnbpo.camera property instead of a real sensor.
        System.setProperty("mnbpo.camera", file.getPath());
    }

    /** A white picture with a 300x300 QR code of the text in its middle (none when the text is null). */
    protected static BufferedImage picture(String text, int width, int height) throws Exception {
        // A null text still encodes "-" so encode has input, but nothing is drawn.
        BitMatrix qr = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // For 800x600 the code sits at left 250, top 150; for 600x426 it sits at left 150, top 63.
        int left = (width - 300) / 2;
        int top = (height - 300) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = text != null && x >= left && x < left + 300 && y >= top && y < top + 300
                        && qr.get(x - left, y - top);
                image.setRGB(x, y, dark ? 0 : 0xffffff);
            }
        }
        return image;
    }

    /** The system's surface callbacks for the camera screen's preview. */
    protected static void surface(Activity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.camera_view)).getFakeSurfaceHolder();
        // This runs the callbacks registered in onResume as the system would once the surface
        // exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        idle();
    }
}
