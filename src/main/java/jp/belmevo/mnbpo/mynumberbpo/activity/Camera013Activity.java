/*
 * Card photo screen: the page's capture link makes the camera view take a picture, and its bytes
 * and size go on to screen 113 for a result. Back and reset links are handled as in 003. On
 * inactivity it cancels FeatureManager and returns to 010, and it returns to the login page 004
 * when the app goes to the background. Camera015 reuses all of this and changes only the page and
 * what happens to the picture.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraShotView;

import feature.FeatureManager;

import util.StringUtils;

/**
 * 【013】マイナンバーカード撮影画面（113へ遷移）
 */
public class Camera013Activity extends BaseCameraShotActivity {
    /**
     * Set in onResume; handleUrl uses it for back and capture, so those links need onResume to
     * have run.
     */
    private CameraShotView cameraView = null;

    public static Intent createIntent(final Context context) {
        return new Intent(context, Camera013Activity.class);
    }

    @Override
    public String getPageName() {
        return "013.html";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera_shot;
    }

    @Override
    protected void handleUrl(final String url) {
        logger.debug("start");
        final Map<String, String> params = StringUtils.parseUrl(url);
        final String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        final String fileName = StringUtils.isNullOrEmpty(params.get("file")) ? "" : (params.get("file") + ".html");
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }
        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
            return;
        }
        switch (hostName) {
            case "back":
                // Releases the view's error listener before the screen is finished.
                cameraView.releaseErrorListener();
                finishWithPage(fileName);
                break;
            case "capture":
                // The picture arrives later through the listener set in onResume, which calls
                // onPictureTaken.
                cameraView.capturePhoto();
                break;
            case "reset":
                goToSplash();
                break;
        }
        logger.debug("end");
    }

    @Override
    protected void onSessionTimeout() {
        // Pending processing in FeatureManager is cancelled before unwinding to the screen named
        // "010.html".
        super.onSessionTimeout();
        logger.debug("start");
        FeatureManager.cancel();
        finishWithPage("010.html");
        logger.debug("end");
    }

    @Override
    protected void onLogout() {
        logger.debug("start");
        logoutToHome();
        logger.debug("end");
    }

    /**
     * 撮影した画像データをコンテキストで受け渡し、113で特徴認識する
     */
    protected void onPictureTaken(byte[] bytes, int width, int height) {
        logger.debug("start");
        // Only width and height travel in the Intent; the bytes are held by App.
        App.setSavedBytes(bytes);
        Intent intent = Web113Activity.createIntent(this);
        intent.putExtra("imageWidth", width);
        intent.putExtra("imageHeight", height);
        startActivityForResult(intent, 0);
        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("start");
        cameraView = (CameraShotView) findViewById(R.id.camera_view);
        // Camera callbacks go through onPictureTaken, so subclasses can replace the handling.
        cameraView.setOnCameraListener(new CameraShotView.PictureResultListener() {
            @Override
            public void onPictureReady(byte[] bytes, int width, int height) {
                logger.debug("start");
                onPictureTaken(bytes, width, height);
                logger.debug("end");
            }
        });
        logger.debug("end");
    }
}
