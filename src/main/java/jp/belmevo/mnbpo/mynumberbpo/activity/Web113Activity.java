/*
 * Hosts the 113 web page for a card photographed as TYPE_MYNUMBER. When that page finishes
 * loading, it starts feature recognition using the image size passed in the launching Intent. The
 * Boolean later delivered through EventBus is combined with FeatureManager's feature, OCR and
 * number-check results to choose an error or message dialog. Links from the page reach handleUrl,
 * which stops any other page from loading and then closes this screen, resets, or opens the 012
 * web screen or the 015 camera screen. The isBacking flag, kept across instance-state saves, stops
 * recognition from starting again after a child screen returns.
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
import model.CheckResult;
import model.FeatureType;
import model.OcrResult;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Web113Activity extends BaseWebActivity {
    /**
     * Set in onActivityResult and cleared at the end of every onPageLoaded, so only the next load
     * of this page after a child returns skips recognition. It is saved under KEY_mIsBacking so a
     * recreated activity keeps it.
     */
    private boolean isBacking = false;

    /**
     * 指定画面へ遷移する
     *
     * @param pageName 画面名
     */
    private void navigateTo(String pageName) {
        // Only 012.html and 015.html lead anywhere, using request codes 0 and 1. Any other name
        // does nothing, including the empty string handleUrl passes for a link without a file.
        // Both request codes end in the same onActivityResult path.
        logger.debug("start");
        if (pageName.equals("012.html")) {
            startActivityForResult(Web012Activity.createIntent(this), 0);
        } else if (pageName.equals("015.html")) {
            startActivityForResult(Camera015Activity.createIntent(this), 1);
        }
        logger.debug("end");
    }

    /**
     * この画面を起動するIntentを生成する
     *
     * @param context context
     * @return Intent
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Web113Activity.class);
    }

    /**
     * 画面名を返す
     *
     * @return 画面名
     */
    @Override
    public String getPageName() {
        // handleUrl compares this name, with its .html suffix, against the file parsed from each
        // link, and onPageLoaded turns it into this screen's own URL.
        logger.debug("start");
        return "113.html";
    }

    @Override
    protected int getLayoutId() {
        logger.debug("start");
        return R.layout.activity_web103;
    }

    @Override
    protected void handleUrl(String url) {
        logger.debug("start");
        // An absent or empty host becomes "", and a present file gains the .html suffix. For
        // example, parts host "changepage" and file "015" give fileName "015.html", which opens
        // the camera screen below.
        final Map<String, String> urlMap = StringUtils.parseUrl(url);
        final String hostName = StringUtils.isNullOrEmpty(urlMap.get("host")) ? "" :
            urlMap.get("host");
        final String fileName = StringUtils.isNullOrEmpty(urlMap.get("file")) ? "" :
            urlMap.get("file") + ".html";
        // Any link that does not name 113.html, including one with no file, is stopped, so the web
        // view stays on this page while the native code acts on the link.
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }
        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            switch (hostName) {
                // Cancel and back both hand the parsed page name to finishWithPage; reset goes to
                // the splash screen; unknown hosts are ignored.
                case "cancel":
                case "back":
                    finishWithPage(fileName);
                    break;
                case "reset":
                    goToSplash();
                    break;
                case "changepage":
                    navigateTo(fileName);
                    break;
                default:
                    break;
            }
            logger.debug("end");
        }
    }


    @Override
    protected void onSessionTimeout() {
        // The base handling runs first; then all FeatureManager data is cleared and the screen
        // finishes toward 010.html.
        super.onSessionTimeout();
        logger.debug("start");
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
        // Only the load of this screen's own page starts work; loads of any other URL just clear
        // isBacking below.
        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            if (!isBacking) {
                // バックで戻って来た時は複数回実行しないようにする

                // カメラ結果取得
                Intent intent = getIntent();
                // Both sizes default to -1 when the launching Intent lacks them. If either is
                // missing, recognition is not started and only an error is logged, with no dialog.
                int imageWidth = intent.getIntExtra("imageWidth", -1);
                int imageHeight = intent.getIntExtra("imageHeight", -1);
                if ((imageWidth != -1) && (imageHeight != -1)) {
                    CardType cardType = CardType.TYPE_MYNUMBER;
                    // onEventMainThread reads the matching results back from FeatureManager for
                    // the same TYPE_MYNUMBER card type.
                    LibraryIntentService.startRegistRecognition(this, cardType,
                        imageWidth, imageHeight);
                } else {
                    logger.error("image size error");
                }
            }
        }
        // Cleared after every load, whether or not recognition ran, so a later load runs it again.
        isBacking = false;
        logger.debug("end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("start");
        // Whatever request code or result the child screen returns becomes this screen's result,
        // and the screen closes, passing results back up the chain. isBacking is set first so any
        // further load of the page does not restart recognition.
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
        // On failure, the failure kind maps to error codes E000021 to E000024. FEATURE_NG_OTHER
        // and unlisted kinds only log and show no dialog.
        logger.debug("start");
        CardType cardType = CardType.TYPE_MYNUMBER;
        FeatureType feature = FeatureManager.getFeature(cardType);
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
            // On success, the kind of card side found decides which dialog appears; no branch here
            // opens another screen.
            switch (feature) {
                case FEATURE_MYNUMBER_F:
                    logger.debug("FEATURE_MYNUMBER_F");
                    OcrResult mynumberOcrResult = FeatureManager.getOcrResult(cardType);
                    switch (mynumberOcrResult) {
                        case OCR_OK:
                        case OCR_NG_BIRTHDAY:
                            // Example: OCR_NG_BIRTHDAY with a number that passes checkMynumber
                            // shows E013003, and OCR_OK with a passing number shows E013007. A
                            // number failing on value or digit shows E013005 in either case, and
                            // any other check result shows nothing.
                            String mynumber = FeatureManager.getMynumber();
                            // マイナンバー取得
                            CheckResult checkResult;
                            logger.debug("checkMynumber");
                            checkResult = FeatureManager.checkMynumber(mynumber);
                            switch (checkResult) {
                                case CHECK_OK:
                                    logger.debug("CHECK_OK");
                                    if (mynumberOcrResult == OcrResult.OCR_NG_BIRTHDAY) {
                                        logger.debug("OCR_NG_BIRTHDAY");
                                        showMessageDialog("E013003");
                                    } else {
                                        showMessageDialog("E013007");
                                    }
                                    break;
                                case CHECK_NG_NUMBER:
                                case CHECK_NG_DIGIT:
                                    logger.debug("CHECK_NG_NUMBER or CHECK_NG_DIGIT");
                                    showMessageDialog("E013005");
                                    break;
                                default:
                                    logger.debug("default");
                                    break;
                            }
                            break;
                        // The number itself was not read, so no check is made.
                        case OCR_NG_MYNUMBER:
                            logger.debug("OCR_NG_MYNUMBER");
                            showMessageDialog("E013004");
                            break;
                        case OCR_NG_OTHER:
                            logger.debug("OCR_NG_OTHER");
                            showErrorDialog("E000025", true, null);
                            break;
                        default:
                            break;
                    }
                    break;
                // No number check is made for this side. OCR_OK shows E013008, a birthday failure
                // shows E013006, and any other OCR result shows error E000025.
                case FEATURE_PERSON_ID_R:
                    OcrResult ocrResult = FeatureManager.getOcrResult(cardType);
                    switch (ocrResult) {
                        case OCR_OK:
                            showMessageDialog("E013008");
                            break;
                        case OCR_NG_BIRTHDAY:
                            logger.debug("OCR_NG_BIRTHDAY");
                            showMessageDialog("E013006");
                            break;
                        default:
                            logger.debug("OCR read error");
                            showErrorDialog("E000025", true, null);
                            break;
                    }
                    break;
                // These two kinds show their own messages without reading any OCR result.
                case FEATURE_PERSON_ID_F:
                    logger.debug("FEATURE_PERSON_ID_F");
                    showMessageDialog("E013001");
                    break;
                case FEATURE_MYNUMBER_R:
                    logger.debug("FEATURE_MYNUMBER_R");
                    showMessageDialog("E013002");
                    break;
                // Any feature not listed above gets the same E000021 error as a model failure.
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
        // Unregistering before super.onPause pairs with the register call in onResume. Events are
        // therefore handled only while the screen is in the foreground, and the next onResume can
        // register again without a duplicate.
        EventBus.getDefault().unregister(this);
        logger.debug("end");
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.debug("start");
        // Restores the flag from onSaveInstanceState, so a recreated screen that had already
        // returned from a child does not restart recognition on its next load.
        isBacking = savedInstanceState.getBoolean("KEY_mIsBacking");
        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("start");
        // If App reports the service as started but not finished when the screen resumes, error
        // E000999 is shown. Registration still follows, so later results are received.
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
