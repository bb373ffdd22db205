/*
 * Hosts the 115 web page and, once that page has loaded, validates the number held in
 * FeatureManager. A passing number opens the 012 web screen, while a wrong value or digit shows
 * error E015001 or E015002. Links go through handleUrl, which stops other pages loading and then
 * closes or resets. The isBacking flag, saved across recreation, keeps the check from running
 * again after a child screen returns, and any child result becomes this screen's result before it
 * finishes.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.R;

import feature.FeatureManager;

import model.CheckResult;

import util.StringUtils;

public class Web115Activity extends BaseWebActivity {
    /**
     * True from onActivityResult until the next onPageLoaded ends; while it is true, loading this
     * page does not repeat the number check.
     */
    private boolean isBacking = false;

    /**
     * この画面を起動するIntentを生成する
     *
     * @param context context
     * @return Intent
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Web115Activity.class);
    }

    /**
     * 画面名を返す
     *
     * @return 画面名
     */
    @Override
    public String getPageName() {
        logger.debug("start");
        return "115.html";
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
        // Links to other files, or with no file, are stopped. No changepage host is handled here,
        // so a link can only close this screen, reset, or be ignored.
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
        // Only the load of this screen's own URL runs the check; other loads just clear isBacking.
        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            if (!isBacking) {
                // バックで戻って来た時は複数回実行しないようにする

                String mynumber = FeatureManager.getMynumber();

                // マイナンバー検証
                CheckResult result;
                logger.debug("checkMynumber");
                result = FeatureManager.checkMynumber(mynumber);
                // Check results other than the three listed do nothing, leaving the page shown
                // with no dialog.
                switch (result) {
                    case CHECK_OK:
                        logger.debug("CHECK_OK");
                        // 次画面へ遷移
                        startActivityForResult(Web012Activity.createIntent(this), 0);
                        break;
                    case CHECK_NG_NUMBER:
                        logger.debug("CHECK_NG_NUMBER");
                        showErrorDialog("E015001", true, null);
                        break;
                    case CHECK_NG_DIGIT:
                        logger.debug("CHECK_NG_DIGIT");
                        showErrorDialog("E015002", true, null);
                        break;
                    default:
                        break;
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
        // first so a further load does not run the check again.
        isBacking = true;
        setResult(resultCode, data);
        finish();
        logger.debug("end");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.debug("start");
        // Restores the flag saved below, so a recreated screen keeps skipping the check on its
        // next load.
        isBacking = savedInstanceState.getBoolean("KEY_mIsBacking");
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
