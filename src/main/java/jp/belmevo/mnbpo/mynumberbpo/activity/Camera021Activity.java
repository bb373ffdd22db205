/*
 * Runs the camera screen shown beside page 021.html. The page sends commands through handleUrl,
 * the CameraShotView takes the photo, and the captured bytes go on to Web121Activity. onResume
 * looks up the camera view and registers its picture and error listeners. Until the first resume
 * cameraView is null, so capture and back requests skip the camera. Leaving by the page's back
 * command or the Back key releases the error listener first. A session timeout cancels
 * FeatureManager work and finishes toward 010.html.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraShotView;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraView;

import feature.FeatureManager;

import util.StringUtils;

public class Camera021Activity extends BaseCameraShotActivity {
    /**
     * Assigned in onResume and null before it, which is why every use checks it first.
     */
    private CameraShotView cameraView = null;

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, Camera021Activity.class);
    }

    @Override
    public String getPageName() {
        return "021.html";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera_shot;
    }

    @Override
    protected void handleUrl(final String url) {
        this.logger.debug("start");
        // The parsed map is read under the keys host and file; a missing or empty value becomes an
        // empty string below.
        Map<String, String> uriValues = StringUtils.parseUrl(url);

        String hostName = StringUtils.isNullOrEmpty(uriValues.get("host")) ? "" : uriValues.get("host");
        // The file part gets .html appended so it can be compared with getPageName: a file of 021
        // becomes 021.html and matches, while a missing file stays empty and never matches.
        String fileName = StringUtils.isNullOrEmpty(uriValues.get("file")) ? "" : (uriValues.get("file") + ".html");
        // urlに該当しない場合、強制遷移
        if (!fileName.equals(this.getPageName())) {
            // Stopping the load does not return, so a host command in a URL naming another page
            // still runs.
            this.webView.stopLoading();
        }

        // With no host there is no command, so the URL is only let through or stopped above.
        if (StringUtils.isNullOrEmpty(hostName)) {
            this.logger.debug("hostName null or empty");
            return;
        }

        // Hosts other than back, capture and reset fall through and do nothing.
        switch (hostName) {
            case "back":
                if (this.cameraView != null) {
                    this.cameraView.releaseErrorListener();
                }
                // The error listener is released before finishWithPage receives the file name
                // parsed from this URL.
                this.finishWithPage(fileName);
                break;
            case "capture":
                if (this.cameraView != null) {
                    this.logger.debug("call capture");
                    // The photo does not come back here; it arrives in the onPictureReady listener
                    // registered in onResume.
                    this.cameraView.capturePhoto();
                }
                break;
            case "reset":
                this.goToSplash();
                break;
        }
    }

    @Override
    protected void onSessionTimeout() {
        // Base timeout handling runs first, then FeatureManager work is cancelled, and only then
        // does the screen finish toward 010.html.
        super.onSessionTimeout();
        this.logger.debug("start");

        // Calculation-Calcel実行
        FeatureManager.cancel();

        this.finishWithPage("010.html");
        this.logger.debug("end");
    }

    @Override
    protected void onLogout() {
        this.logoutToHome();
    }

    @Override
    protected void onPageLoaded(final WebView view, final String url) {
        super.onPageLoaded(view, url);
        this.logger.debug("start");
        String pageUrl = StringUtils.getPageUrl(this.getPageName());
        // Only the load of this screen's own page URL gets the certificate type; other loads
        // finishing in the WebView are ignored.
        if(url.equals(pageUrl)){
            // 証明書タイプ取得
            int certificateType = FeatureManager.getCertificateType();
            // A type of -1 pushes nothing; any other value is lowered by one for the page, so a
            // type of 2 calls setCertificate(1).
            if(certificateType != -1){
                webView.loadUrl(String.format("javascript:setCertificate(%d);", certificateType-1));
            }
        }
        this.logger.debug("end");
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        this.logger.debug("start");
        if (KeyEvent.ACTION_DOWN == event.getAction()) {
            // Only the key-down of Back releases the listener, and the event always reaches the
            // base class afterwards.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                this.logger.debug("BACK key down");
                if (this.cameraView != null) {
                    this.cameraView.releaseErrorListener();
                }
            }
        }
        this.logger.debug("end");
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        this.logger.debug("start");
        super.onResume();
        // Looked up on every resume, so both listeners are replaced with new instances each time
        // the screen returns.
        this.cameraView = (CameraShotView) this.findViewById(R.id.camera_view);
        this.cameraView.setOnCameraListener(new CameraShotView.PictureResultListener() {
            @Override
            public void onPictureReady(byte[] bytes, int width, int height) {
                // A null byte array is ignored and no screen opens.
                if (bytes != null) {
                    logger.debug("start");
                    //画像データをコンテキストで受け渡す
                    App.setSavedBytes(bytes);

                    // Width and height travel as intent extras while the bytes stay in App;
                    // request code 0 tags the child screen.
                    Intent intent = Web121Activity.createIntent(Camera021Activity.this);
                    intent.putExtra("imageWidth", width);
                    intent.putExtra("imageHeight", height);
                    Camera021Activity.this.startActivityForResult(
                            intent, 0);
                    logger.debug("end");
                }
            }
        });
        this.cameraView.setOnCameraErrorListener(new CameraView.CameraErrorListener() {
            @Override
            public void onError(final Throwable t) {
                logger.debug("start");
                // cameraError is a field inherited from BaseCameraShotActivity; it is set before
                // dialog E000999 is shown.
                cameraError = true;
                showErrorDialog("E000999", true, null);
                logger.debug("end");
            }
        });
        this.logger.debug("end");
    }
}
