/*
 * Stand-in for the device's launcher and system, which Robolectric, the app's only host here,
 * lacks. It opens the manifest's launcher activity with the camera permission granted, lets the
 * splash delay pass, opens the activity that was started, finishes its page load, runs the
 * service intents it started, and prints each screen and each result. Start: mvn test -Dtest=Launch
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.service.LibraryIntentService;

import feature.FeatureManager;

import model.CommonLibraryEvent;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EventBus.getDefault().register(this);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(app.getResources().getInteger(R.integer.time_splash_activity_splash)));
        // Robolectric only records a started activity; a device would open it.
        Activity top = open(shadowOf(splash).getNextStartedActivity());
        runServices();
        System.out.println("version check: " + FeatureManager.getAppUpdateStatus());
        System.out.println("page script: " + shadowOf((WebView) top.findViewById(R.id.webview)).getLastLoadedUrl());
        EventBus.getDefault().unregister(this);
    }

    /** Opens the activity the intent names, as the system would, and finishes its page load. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("screen: " + cls.getSimpleName()
                + (webView == null ? "" : " on " + shadowOf(webView).getLastLoadedUrl()));
        if (webView != null) {
            // Robolectric's WebView loads nothing, so the finish callback a device makes is made
            // here.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
        return activity;
    }

    /** Runs each service intent that was started, and delivers its events on the main looper. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            System.out.println("service: " + intent.getAction());
            // Runs here, not on a worker thread as on Android.
            Robolectric.buildIntentService(LibraryIntentService.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Boolean result) {
        System.out.println("result: " + (result ? "OK" : "NG"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CommonLibraryEvent event) {
        System.out.println("result: " + event.resultCode + " " + event.errorCode + " " + event.detail);
    }
}
