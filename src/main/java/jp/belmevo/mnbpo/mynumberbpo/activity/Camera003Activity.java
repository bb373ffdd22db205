/*
 * QR code reading screen: a decoded code is stored with FeatureManager and screen 103 is started
 * for a result. Links from the page can go back to an earlier screen or restart from the splash
 * screen. Timeout and result unwinding come from the base classes.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraQRView;

import feature.FeatureManager;

import util.StringUtils;

/**
 * 【003】QRコード読み取り画面（103へ遷移）
 */
public class Camera003Activity extends BaseCameraShotActivity {

    public static Intent createIntent(final Context context) {
        return new Intent(context, Camera003Activity.class);
    }

    @Override
    public String getPageName() {
        return "003.html";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera_qr;
    }

    @Override
    protected void handleUrl(final String url) {
        logger.debug("start");
        // Host and file come from the parsed URL. A file value gets ".html" appended, e.g. "010"
        // becomes "010.html", and a missing one becomes "".
        final Map<String, String> params = StringUtils.parseUrl(url);
        final String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        final String fileName = StringUtils.isNullOrEmpty(params.get("file")) ? "" : (params.get("file") + ".html");
        // Any navigation to another page is cancelled in the WebView.
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }
        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
            return;
        }
        // Hosts other than back and reset are ignored.
        switch (hostName) {
            case "back":
                finishWithPage(fileName);
                break;
            case "reset":
                goToSplash();
                break;
        }
        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("start");
        final CameraQRView cameraView = (CameraQRView) findViewById(R.id.camera_view);
        // The listener is set again on every resume.
        cameraView.setOnCameraListener(new CameraQRView.QrResultListener() {
            @Override
            public void onQrDecoded(final String resultMsg) {
                logger.debug("start");
                // 読み取ったQRコードを保持し、103でアカウントを判定する
                FeatureManager.setMynumber(resultMsg);
                // Request code 0; the result is handled by the base onActivityResult.
                startActivityForResult(Web103Activity.createIntent(Camera003Activity.this), 0);
                logger.debug("end");
            }
        });
        logger.debug("end");
    }
}
