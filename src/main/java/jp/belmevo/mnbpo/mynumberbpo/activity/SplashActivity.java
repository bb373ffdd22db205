/*
 * Shows the splash layout, makes sure the camera permission is settled and initializes OpenCV.
 * After a delay read from a resource it starts Web001Activity and finishes itself. Navigation
 * starts from onResume when no permission request was made, or from onRequestPermissionsResult
 * once one was. permissionPending, set only in onCreate, decides which of the two paths applies.
 * onPause records the current time with App.setHandle.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.app.App;

import util.ActivityLogger;

public class SplashActivity extends AppCompatActivity {
    public static final String TAG = SplashActivity.class.getSimpleName();
    protected ActivityLogger logger;
    /**
     * Set only when a request is made and never cleared here, so once true, onResume never
     * navigates and the permission result must.
     */
    private boolean permissionPending = false;

    private void navigateAfterDelay() {
        this.logger.debug("start");
        // Created on the main thread by every shown caller, so the runnable runs there after the
        // resource's delay in milliseconds.
        final Handler handler = new Handler();
        final Intent intent = Web001Activity.newIntent(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Several calls can post several runnables; the first one finishes the activity,
                // so later ones see isFinishing and start nothing.
                if (!SplashActivity.this.isFinishing()) {
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.finish();
                }
                SplashActivity.this.logger.debug("postDelayed");
            }
        }, this.getResources().getInteger(R.integer.time_splash_activity_splash));
        this.logger.debug("end");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        this.logger = new ActivityLogger(this, SplashActivity.TAG);

        if (this.getSupportActionBar() != null) {
            // ActionBarがnullでない時のみ
            this.getSupportActionBar().hide();
        }

        // Marshmallow以上の端末 ＆ カメラパーミッション付与状態を確認
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && this.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            this.permissionPending = true;
            // Request code 1 matches the only case handled in onRequestPermissionsResult.
            this.requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }

        // OpenCV の初期化ができていない場合、初期化のエラーが発生する
        if (!org.opencv.android.OpenCVLoader.initDebug()) {
            this.logger.error("Handle initialization error");
        }
        this.logger.debug("end");
    }

    @Override
    protected void onPause() {
        super.onPause();
        long ts = System.currentTimeMillis();
        logger.debug("onPause: time: " + String.valueOf(ts));
        App.setHandle(ts);
    }

    // パーミッション要求の結果：付与なら遷移、未付与なら再要求（「今後表示しない」で拒否された場合は再要求せず遷移）
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.navigateAfterDelay();
                } else if (!this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    this.navigateAfterDelay();
                } else {
                    // The same request is repeated, and its answer returns here again; this loops
                    // until the user grants or permanently denies.
                    this.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            1);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.logger.debug("start");
        // パーミッション未付与ではない ＆ (Marshmallow未満の端末 or カメラパーミッション付与状態）
        if (!this.permissionPending) {
            this.navigateAfterDelay();
        }
        this.logger.debug("end");
    }
}
