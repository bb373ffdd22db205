/*
 * Hosts the 123 web page for a certificate photographed as TYPE_CERTIFICATE1. Once the page loads,
 * the certificate type in FeatureManager decides how the photo is handled. For type 3, the image
 * bytes are stored back in App and feature recognition starts. Any other type passes the bytes
 * straight to FeatureManager.setImage and opens the 024 camera screen. For type 3, the Boolean
 * later delivered through EventBus must come with FEATURE_DRIVER and readable OCR before that
 * camera screen opens. isBacking, kept across recreation, stops this from repeating after a child
 * returns.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.service.LibraryIntentService;

import feature.FeatureManager;

import model.CardType;
import model.FeatureType;
import model.OcrResult;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Web123Activity extends BaseWebActivity {
    /**
     * Set in onActivityResult and cleared after each onPageLoaded; while it is true, loading this
     * page does nothing further. It is saved under KEY_mIsBacking across recreation.
     */
    private boolean isBacking = false;

    /**
     * この画面を起動するIntentを生成する
     *
     * @param context context
     * @return Intent
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Web123Activity.class);
    }

    /**
     * 画面名を返す
     *
     * @return 画面名
     */
    @Override
    public String getPageName() {
        logger.debug("start");
        return "123.html";
    }

    @Override
    protected int getLayoutId() {
        logger.debug("start");
        return R.layout.activity_web103;
    }

    @Override
    protected void handleUrl(String url) {
        logger.debug("start");
        final Map<String, String> urlMap = StringUtils.parseUrl(url);
        final String hostName = StringUtils.isNullOrEmpty(urlMap.get("host")) ? "" :
            urlMap.get("host");
        final String fileName = StringUtils.isNullOrEmpty(urlMap.get("file")) ? "" :
            urlMap.get("file") + ".html";
        // Links that do not name 123.html, including those with no file, are stopped so the web
        // view stays on this page.
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }
        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            switch (hostName) {
                case "cancel":
                case "back":
                    finishWithPage(fileName);
                    break;
                case "reset":
                    goToSplash();
                    break;
                case "changepage":
                    // changepage ignores the parsed file name and always opens the 024 camera
                    // screen with request code 0.
                    startActivityForResult(Camera024Activity.newIntent(this), 0);
                    break;
                default:
                    break;
            }
            logger.debug("end");
        }
    }

    @Override
    protected void onSessionTimeout() {
        super.onSessionTimeout();
        logger.debug("start");
        // Clears FeatureManager's stored data before finishing toward 010.html.
        FeatureManager.clearData();
        finishWithPage("010.html");
        logger.debug("end");
    }

    @Override
    protected void onLogout() {
        logoutToHome();
    }

    @Override
    protected void onPageLoaded(WebView webView, String url) {
        super.onPageLoaded(webView, url);
        logger.debug("start");
        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            if (!isBacking) {
                // バックで戻って来た時は複数回実行しないようにする

                // カメラ結果取得
                Intent intent = getIntent();
                int imageWidth = intent.getIntExtra("imageWidth", -1);
                int imageHeight = intent.getIntExtra("imageHeight", -1);
                // The saved bytes are taken from App before the size check, so they are taken even
                // when a size is missing and nothing else happens.
                final byte[] takenBytes = App.takeSavedBytes();

                if ((imageWidth != -1) && (imageHeight != -1)) {
                    CardType cardType = CardType.TYPE_CERTIFICATE1;
                    // This test is false only for certificate type 3, since 3 - 1 = 2. For
                    // example, type 1 gives 0 and type 4 gives 3, so both take the setImage branch
                    // without recognition.
                    if (FeatureManager.getCertificateType() - 1 != 2) {
                        logger.debug("setImage");
                        // The image is registered with its byte count and size, and the camera
                        // screen opens at once with request code 0.
                        FeatureManager.setImage(cardType, takenBytes, takenBytes.length,
                            imageWidth, imageHeight);
                        startActivityForResult(Camera024Activity.newIntent(this), 0);
                    } else {
                        logger.debug("Feature Recognize(Driver)");
                        // The bytes are stored in App again before recognition starts, instead of
                        // being passed to setImage.
                        App.setSavedBytes(takenBytes);
                        LibraryIntentService.startRegistRecognition(this, cardType,
                            imageWidth, imageHeight);
                    }
                } else {
                    logger.error("image size error");
                }
            }
        }
        isBacking = false;
        logger.debug("end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("start");
        // Any child result becomes this screen's result and the screen closes. isBacking is set
        // first so a further load does not repeat the image handling.
        isBacking = true;
        setResult(resultCode, data);
        finish();
        logger.debug("end");
    }

    /**
     * 特徴認識の結果を受け取る
     *
     * @param result リザルト
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Boolean result) {
        logger.debug("start");
        // Same card type as used when recognition was started in onPageLoaded.
        CardType cardType = CardType.TYPE_CERTIFICATE1;
        FeatureType feature = FeatureManager.getFeature(cardType);
        // On failure, the kind maps to errors E000021 to E000024. FEATURE_NG_OTHER and unlisted
        // kinds only log.
        if (!result) {
            logger.debug("feature result is false");
            switch (feature) {
                case FEATURE_NG_MODEL:
                    logger.debug("FEATURE_NG_MODEL");
                    showErrorDialog("E000021", true, null);
                    break;
                case FEATURE_NG_COORD:
                    logger.debug("FEATURE_NG_COORD");
                    showErrorDialog("E000022", true, null);
                    break;
                case FEATURE_NG_IMAGE_PROC:
                    logger.debug("FEATURE_NG_IMAGE_PROC");
                    showErrorDialog("E000023", true, null);
                    break;
                case FEATURE_NG_RECOGNIZE:
                    logger.debug("FEATURE_NG_RECOGNIZE");
                    showErrorDialog("E000024", true, null);
                    break;
                case FEATURE_NG_OTHER:
                    logger.debug("FEATURE_NG_OTHER");
                    break;
                default:
                    break;
            }
        } else {
            // Only FEATURE_DRIVER with certificate type 3 can succeed; type 3 is also the only
            // type that starts recognition in onPageLoaded. Any other feature, or FEATURE_DRIVER
            // with another type, gives E000021.
            switch (feature) {
                case FEATURE_DRIVER:
                    logger.debug("FEATURE_DRIVER");
                    int certificateType = FeatureManager.getCertificateType();
                    if (certificateType == 3) {
                        OcrResult ocrResult = FeatureManager.getOcrResult(cardType);
                        // OCR_OK opens the camera screen with request code 0. A birthday read
                        // failure shows message E023001, and every other OCR result shows error
                        // E000025.
                        switch (ocrResult) {
                            case OCR_OK:
                                // 次画面へ遷移
                                startActivityForResult(Camera024Activity.newIntent(this), 0);
                                break;
                            case OCR_NG_BIRTHDAY:
                                logger.debug("OCR_NG_BIRTHDAY");
                                showMessageDialog("E023001");
                                break;
                            default:
                                logger.debug("OCR read error");
                                showErrorDialog("E000025", true, null);
                                break;
                        }
                    } else {
                        logger.debug("gazouku no match");
                        showErrorDialog("E000021", true, null);
                    }
                    break;
                default:
                    logger.debug("feature no match");
                    showErrorDialog("E000021", true, null);
                    break;
            }
        }
        logger.debug("end");
    }

    @Override
    protected void onPause() {
        logger.debug("start");
        // Unregistering before super.onPause pairs with the register call in onResume, so results
        // are handled only while the screen is in the foreground.
        EventBus.getDefault().unregister(this);
        logger.debug("end");
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.debug("start");
        isBacking = savedInstanceState.getBoolean("KEY_mIsBacking");
        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("start");
        // If App reports the service as started but not finished, error E000999 is shown. The
        // subscriber is still registered afterwards so later results arrive.
        if (App.serviceStarted && !App.serviceFinished) {
            logger.debug("back to camera page");
            showErrorDialog("E000999", true, null);
        }
        EventBus.getDefault().register(this);
        logger.debug("end");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.debug("start");
        outState.putBoolean("KEY_mIsBacking", isBacking);
        logger.debug("end");
    }
}
