/*
 * Runs the screen where the user enters a number on a web page and handles the URLs that page
 * emits. handleUrl parses each URL into host, file and mynumber parameters and dispatches on host:
 * back finishes to the named page, reset goes to the splash screen, and input checks and stores
 * the number through FeatureManager, then opens Web012Activity with request code 0.
 * onActivityResult passes results for that code to handleResult. A session timeout clears
 * FeatureManager data and finishes to 010.html.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import feature.FeatureManager;

import model.CheckResult;

import util.StringUtils;

/**
 * 【016】マイナンバー入力処理（012へ遷移）
 */
public class Web016Activity extends BaseWebActivity {

    /**
     * Web016ActivityにIntentを作成します。
     * @param context　コンテキスト
     * @return Intent
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, Web016Activity.class);
    }

    @Override
    protected void onSessionTimeout() {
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
    protected void handleUrl(final String url) {
        logger.debug("start");

        final Map<String, String> params = StringUtils.parseUrl(url);

        final String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        // The file parameter gets ".html" appended, so file=012 becomes "012.html" and can be
        // compared with getPageName.
        final String fileName = StringUtils.isNullOrEmpty(params.get("file")) ? "" : (params.get("file") + ".html");
        final String mynumber = StringUtils.isNullOrEmpty(params.get("mynumber")) ? "" : params.get("mynumber");

        // Loading stops for any URL whose file differs from "016.html", including one with no
        // file, where fileName is "".
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }

        // A URL without a host is dropped here, after loading may already have been stopped.
        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
            return;
        }

        // Hosts other than these three take no action.
        switch (hostName) {
            case "back":
                finishWithPage(fileName);
                break;
            case "reset":
                goToSplash();
                break;
            case "input":
                inputMynumber(mynumber);
                break;
        }

        logger.debug("end");
    }
    /**
     * 入力されたマイナンバーをチェックして設定します。
     */
    private void inputMynumber(final String mynumber) {
        logger.debug("start");

        CheckResult checkResult;

        checkResult = FeatureManager.checkMynumber(mynumber);

        // Only CHECK_NG_NUMBER and CHECK_NG_DIGIT show a dialog; any other failed result just logs
        // and returns.
        if (checkResult != CheckResult.CHECK_OK) {
            if (checkResult == CheckResult.CHECK_NG_NUMBER) {
                showDialog2("E016001");
            } else if (checkResult == CheckResult.CHECK_NG_DIGIT) {
                showDialog2("E016002");
            }
            logger.error("checkMynumber error");
            return;
        }

        // Web012Activity is opened only after the number is stored; if storing fails, the user
        // stays on this page.
        if (!FeatureManager.setMynumber(mynumber)) {
            logger.error("setMynumber error");
            return;
        }

        final Intent intent = Web012Activity.createIntent(this);
        // Request code 0 must match the case in onActivityResult.
        startActivityForResult(intent, 0);
        logger.debug("end");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("start");

        switch (requestCode) {
            case 0:
                handleResult(resultCode, data);
                break;
        }

        logger.debug("end");
    }

    /**
     * 実行結果処理
     * @param resultCode 結果コード
     * @param data Intent
     */
    private void handleResult(final int resultCode, final Intent data) {
        logger.debug("start");

        logger.debug("end");
    }

    @Override
    public String getPageName() {
        logger.debug("start");

        logger.debug("end");
        return "016.html";
    }

}
