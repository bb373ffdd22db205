/*
 * Runs the web page 011.html and turns its custom URLs into reset, back or select actions. Select
 * reads an index from the URL and opens either the camera capture screen or the manual input page.
 * On session timeout the stored data is cleared and the activity finishes toward 010.html.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import feature.FeatureManager;

import util.StringUtils;

public class Web011Activity extends BaseWebActivity {
    //================================================================================
    // private method
    //================================================================================
    public static Intent createIntent(Context context) {
        return new Intent(context, Web011Activity.class);
    }

    private void handleSelect(Map<String, String> params) {
        logger.debug("start");

        // indexは0=カメラ撮影、1=手入力を示す
        String position = StringUtils.isNullOrEmpty(params.get("index")) ? "-1" : params.get("index");
        // A missing index becomes -1, which matches no case below, so nothing is launched. A
        // non-numeric index makes Integer.valueOf throw NumberFormatException.
        int index = Integer.valueOf(position);

        startIdentityCapture(index);

        logger.debug("end");

    }

    private void startIdentityCapture(int index) {
        logger.debug("start");

        // The request code equals the index: 0 for the camera screen and 1 for manual input. Any
        // other value starts nothing.
        switch(index) {
            case 0:
                logger.debug("INDEX_SHOOTING");

                startActivityForResult(Camera013Activity.createIntent(this), 0);
                break;

            case 1:
                logger.debug("INDEX_MANUAL");

                startActivityForResult(Web016Activity.createIntent(this), 1);
                break;
        }

        logger.debug("end");

    }

    //================================================================================
    // public override method
    //================================================================================
    @Override
    public String getPageName() {
        logger.debug("start");

        return "011.html";
    }


    @Override
    protected void handleUrl(String url) {
        logger.debug("start");

        Map<String, String> params = StringUtils.parseUrl(url);
        String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        String nextFile = StringUtils.isNullOrEmpty(params.get("file")) ? "" : params.get("file") + ".html";

        // Loading is stopped unless the URL names 011 as its file. A URL without a file always
        // stops.
        if (!nextFile.equals(getPageName())) webView.stopLoading();

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            // Only these three hosts act; others are ignored.
            switch (hostName) {
                case "reset":
                    goToSplash();
                    break;

                case "back":
                    finishWithPage(nextFile);
                    break;

                case "select":
                    handleSelect(params);
                    break;
            }

            logger.debug("end");
        }

    }

    @Override
    protected void onSessionTimeout() {
        // After the base handling, FeatureManager data is cleared before returning to the 010
        // page.
        super.onSessionTimeout();
        logger.debug("start");

        // セッションをタイムアウトさせる
        FeatureManager.clearData();

        // 010画面へ戻る
        finishWithPage("010.html");

        logger.debug("end");
    }

    @Override
    protected void onLogout() {
        // Logout always leaves through logoutToHome instead of any page-specific handling.
        logoutToHome();
    }
}
