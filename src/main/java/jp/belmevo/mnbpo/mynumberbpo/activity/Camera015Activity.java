package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraShotView;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraView;

import feature.FeatureManager;

import model.CardType;

import util.StringUtils;

/**
 * 【015】マイナンバーカード表面撮影画面（115へ遷移）
 */
public class Camera015Activity extends BaseCameraShotActivity {
    private CameraShotView cameraView = null;

    public static Intent createIntent(final Context context) {
        return new Intent(context, Camera015Activity.class);
    }

    @Override
    public String getPageName() {
        return "015.html";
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
        switch (hostName) {
            case "back":
                cameraView.releaseErrorListener();
                finishWithPage(fileName);
                break;
            case "capture":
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
        super.onSessionTimeout();
        FeatureManager.cancel();
        finishWithPage("010.html");
    }

    @Override
    protected void onLogout() {
        logoutToHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView = (CameraShotView) findViewById(R.id.camera_view);
        cameraView.setOnCameraListener(new CameraShotView.PictureResultListener() {
            @Override
            public void onPictureReady(byte[] bytes, int width, int height) {
                // 表面の画像を保持し、115で読み取り済みのマイナンバーを検証する
                FeatureManager.setImage(CardType.TYPE_CERTIFICATE1, bytes, bytes.length, width, height);
                startActivityForResult(Web115Activity.createIntent(Camera015Activity.this), 0);
            }
        });
        cameraView.setOnCameraErrorListener(new CameraView.CameraErrorListener() {
            @Override
            public void onError(final Throwable t) {
                cameraError = true;
                showErrorDialog("E000999", true, null);
            }
        });
    }
}
