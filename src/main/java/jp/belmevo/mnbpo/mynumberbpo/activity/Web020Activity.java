/*
 * Runs the image selection screen, page 020.html, inside the shared web view and turns link URLs
 * from the page into actions. handleUrl parses each URL into a host action and a target file. The
 * select action checks an image slot index, stores it in FeatureManager as a 1-based value, then
 * starts one of two camera activities for a result. onActivityResult routes the returned request
 * code to the matching handler. Session timeout and the back key both return to 010.html, the
 * timeout after clearing FeatureManager data.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.Map;

import feature.FeatureManager;

import util.StringUtils;

/**
 * 【020】画像選択画面
 */
public class Web020Activity extends BaseWebActivity {

    /**
     * Web020ActivityにIntentを作成します。
     * @param context　コンテキスト
     * @return Intent
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, Web020Activity.class);
    }

    @Override
    protected void onSessionTimeout() {
        super.onSessionTimeout();
        logger.debug("start");

        // The FeatureManager data is cleared before returning to 010.html.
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

        // The map holds the link's host, which names the action, and its file, which names a page
        // without the .html suffix.
        final Map<String, String> params = StringUtils.parseUrl(url);

        final String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        // Missing or empty values become empty strings. A file of 020 becomes 020.html, so it can
        // be compared with getPageName.
        final String fileName = StringUtils.isNullOrEmpty(params.get("file")) ? "" : (params.get("file") + ".html");

        // Loading stops unless the link targets this page, including when file is empty. This runs
        // before the host check below.
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
            return;
        }

        // A host other than back, reset or select does nothing.
        switch (hostName) {
            case "back":
                finishWithPage(fileName);
                break;
            case "reset":
                goToSplash();
                break;
            case "select":
                selectImage(params);
                break;
        }

        logger.debug("end");
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        logger.debug("start");

        final int keyAction = event.getAction();
        // Only ACTION_DOWN is acted on, so a back press that also delivers ACTION_UP calls
        // finishWithPage once. The event still reaches super afterwards.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // BACKキーがタップされた
                    logger.debug("BACK key down");
                    // 010.html に戻る
                    finishWithPage("010.html");
                    break;
            }
        }

        logger.debug("end");
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("start");

        // The request codes match those set in selectImage: 0 for Camera021Activity and 1 for
        // Camera023Activity. Any other code is ignored.
        switch (requestCode) {
            case 0:
                handleCamera021Result(resultCode, data);
                break;
            case 1:
                handleCamera023Result(resultCode, data);
                break;
        }

        logger.debug("end");
    }

    /**
     * Camera021Activityの実行結果処理
     * @param resultCode 結果コード
     * @param data Intent
     */
    private void handleCamera021Result(final int resultCode, final Intent data) {
        logger.debug("start");

        logger.debug("end");
    }

    /**
     * Camera023Activityの実行結果処理
     * @param resultCode 結果コード
     * @param data Intent
     */
    private void handleCamera023Result(final int resultCode, final Intent data) {
        logger.debug("start");

        logger.debug("end");
    }

    @Override
    public String getPageName() {
        logger.debug("start");

        logger.debug("end");
        return "020.html";
    }

    /**
     * 画像を選択します。
     * @param params パラメータ
     */
    private void selectImage(final Map<String, String> params) {
        logger.debug("start");

        // A missing index becomes -1, which then fails the range check instead of selecting a
        // slot.
        String indexStr = StringUtils.isNullOrEmpty(params.get("index")) ? "-1" : params.get("index");
        final int index = Integer.valueOf(indexStr);

        // Valid slots are 0 through 4.
        if (index < 0 || 4 < index) {
            logger.error("gazouKu is invalid");
            return;
        }

        // FeatureManager stores the slot 1-based, so index 2 is stored as 3. If it refuses the
        // value, no camera screen opens.
        if (!FeatureManager.setGazouKu(index + 1)) {
            logger.error("setGazouKu error");
            return;
        }

        int requestCode = 0;
        Intent intent = null;
        // Slots 0, 1 and 3 open Camera021Activity with request code 0. Slots 2 and 4 open
        // Camera023Activity with code 1. For example, index 4 stores 5 and starts
        // Camera023Activity.
        switch (index) {
            case 0 :
            case 1 :
            case 3 :
                intent = Camera021Activity.newIntent(this);
                requestCode = 0;
                break;
            case 2 :
            case 4 :
                intent = Camera023Activity.newIntent(this);
                requestCode = 1;
                break;
        }
        startActivityForResult(intent, requestCode);

        logger.debug("end");
    }

}
