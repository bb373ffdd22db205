/*
 * Base for screens that show a live camera preview beneath a transparent web page. onCreate clears
 * the web view background. onResume wires the CameraView error listener, opens the camera and
 * hands it to the view. onPause stops and releases the camera again. A failed open and an error
 * reported by the view both set cameraError and show the E000999 dialog.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.view.CameraView;

/**
 * カメラプレビューの上にHTML画面を重ねる画面の基底クラス
 */
public abstract class BaseCameraShotActivity extends BaseWebActivity {
    /**
     * Set only by showCameraError and never cleared here, so once true it stays true for the life
     * of this activity instance.
     */
    protected boolean cameraError = false;

    private Camera camera = null;
    private CameraView preview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("start");
        // カメラプレビューが透けて見えるようにする
        webView.setBackgroundColor(Color.TRANSPARENT);
        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("start");
        preview = (CameraView) findViewById(R.id.camera_view);
        // プレビュー中の重大エラーも開けなかった時と同じく E000999 を表示する
        preview.setOnCameraErrorListener(new CameraView.CameraErrorListener() {
            @Override
            public void onError(final Throwable t) {
                logger.debug("start");
                showCameraError();
                logger.debug("end");
            }
        });
        try {
            // Camera.open() with no argument opens the first back-facing camera. It throws
            // RuntimeException when the camera is busy or cannot be opened, and the catch below
            // turns that into the error dialog.
            camera = Camera.open();
            if (camera == null) {
                // 背面カメラのない端末では例外ではなく null が返る
                throw new RuntimeException("back-facing camera not found");
            }
            preview.setCamera(camera);
            preview.markPreviewDisplayPending();
            preview.registerHolderCallback();
        } catch (RuntimeException e) {
            logger.error(e.getMessage());
            showCameraError();
        }
        logger.debug("end");
    }

    private void showCameraError() {
        logger.debug("start");
        cameraError = true;
        showErrorDialog("E000999", true, null);
        logger.debug("end");
    }

    @Override
    protected void onPause() {
        logger.debug("start");
        // Only releases when onResume obtained a camera. After a failed open, camera is null and
        // the preview is left untouched.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Clearing the field keeps a second onPause from stopping or releasing the same camera
            // again.
            camera = null;
            preview.setCamera(null);
            preview.release();
        }
        logger.debug("end");
        // The superclass call comes only after the camera has been released.
        super.onPause();
    }
}
