/*
 * Runs the account decision screen, page 103.html, which reads the stored my number and asks
 * LibraryIntentService to decide the account. The result arrives as a CommonLibraryEvent while the
 * activity is resumed. Success opens Web004Activity for a result, and other failures show an error
 * dialog. When Web004Activity returns, this screen passes its result code and data to its own
 * caller and finishes. isBacking marks that return so the next page load does not start a second
 * decision, and it is kept across saved instance state.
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

import model.CommonLibraryEvent;
import model.CommonLibraryResultCode;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 【103】アカウント判定画面
 */
public class Web103Activity extends BaseWebActivity {

    /**
     * Web103ActivityにIntentを作成します。
     * @param context　コンテキスト
     * @return Intent
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, Web103Activity.class);
    }

    @Override
    protected int getLayoutId() {
        logger.debug("start");

        // Supplies this screen's own layout resource.
        return R.layout.activity_web103;
    }

    @Override
    protected void onSessionTimeout() {
        super.onSessionTimeout();
        logger.debug("start");

        // Cancels and leaves only while a service run has started and not finished; otherwise only
        // the base timeout handling runs.
        if (App.serviceStarted && !App.serviceFinished) {
            cancelProcess();
            finishWithPage(null);
        }

        logger.debug("end");
    }

    @Override
    protected void onPageLoaded(final WebView view, final String url) {
        super.onPageLoaded(view, url);
        logger.debug("start");

        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            // A load right after returning from Web004Activity does not start a new decision.
            if (!isBacking) {
                // null の場合は loadMynumber がエラーを表示済み
                final String mynumber = loadMynumber();
                // There are three outcomes. Null means loadMynumber already showed E000998, an
                // empty string shows E003001, and any other value starts the account decision.
                if ("".equals(mynumber)) {
                    showError();
                } else if (mynumber != null) {
                    LibraryIntentService.startDecideAccount(this, mynumber);
                }
            }
        }
        // Reset after every load, so only the first load after a return is skipped.
        isBacking = false;

        logger.debug("end");
    }

    @Override
    protected void handleUrl(final String url) {
        logger.debug("start");

        final Map<String, String> params = StringUtils.parseUrl(url);

        final String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        final String fileName = StringUtils.isNullOrEmpty(params.get("file")) ? "" : (params.get("file") + ".html");

        // Loading stops unless the link targets 103.html.
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
            return;
        }

        switch (hostName) {
            case "back":
                finishWithPage(fileName);
                break;
            case "reset":
                goToSplash();
                break;
            // Cancel calls FeatureManager.cancel and then leaves with finishWithPage(null), the
            // same steps as the session timeout.
            case "cancel":
                cancelProcess();
                finishWithPage(null);
                break;
        }

        logger.debug("end");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("start");

        // Every request code is handled the same way: Web004Activity's result code and data become
        // this screen's result before it finishes.
        isBacking = true;

        setResult(resultCode, data);
        finish();

        logger.debug("end");
    }

    @Override
    public String getPageName() {
        logger.debug("start");

        return "103.html";
    }

    /**
     * マイナンバーを読み込みます。
     */
    private String loadMynumber() {
        logger.debug("start");

        // A null from FeatureManager shows E000998 and is returned as null; a non-null empty value
        // is returned as an empty string.
        String mynumber = FeatureManager.getMynumber();
        if (mynumber != null) {
            mynumber = StringUtils.isNullOrEmpty(mynumber) ? "" : mynumber;
        } else {
            showErrorDialog("E000998", false, null);
        }

        logger.debug("end");
        return mynumber;
    }

    /**
     * エラーを表示します。
     */
    private void showError() {
        logger.debug("start");

        showDialog2("E003001");

        logger.debug("end");
    }

    /**
     * 処理をキャンセルします。
     */
    private void cancelProcess() {
        logger.debug("start");

        // キャンセル処理
        FeatureManager.cancel();

        logger.debug("end");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CommonLibraryEvent event) {
        logger.debug("start");

        CommonLibraryResultCode resultCode = event.resultCode;

        // Success opens Web004Activity with request code 0, and its result lands in
        // onActivityResult.
        if (resultCode == CommonLibraryResultCode.CLRESULT_OK) {
            logger.debug("CommonLibraryResultCode.CLRESULT_OK");
            openWeb004();
        } else if (resultCode == CommonLibraryResultCode.CLRESULT_NG_CANCEL) {
            logger.debug("CommonLibraryResultCode.CLRESULT_NG_CANCEL");
        } else {
            logger.debug("CommonLibraryResultCode.CLRESULT_NG...");
            String errTitle = event.errorCode;
            String errMessage = event.detail;
            // Errors here sound the buzzer, and an empty detail is passed as null.
            boolean hasBuzzer = true;
            showErrorDialog(errTitle, hasBuzzer, "".equals(errMessage) ? null : errMessage);
        }

        logger.debug("end");
    }
    /**
     * Web004Activityを開きます。
     */
    private void openWeb004() {
        logger.debug("start");

        final Intent intent = Web004Activity.createIntent(this);
        startActivityForResult(intent, 0);

        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("start");

        // The subscription lasts only from onResume to onPause, so account results reach this
        // screen only while it is resumed.
        EventBus.getDefault().register(this);
        logger.debug("end");
    }

    @Override
    protected void onPause() {
        logger.debug("start");
        EventBus.getDefault().unregister(this);
        logger.debug("end");
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.debug("start");

        // isBacking is restored so a recreated screen still skips the decision on its next page
        // load.
        isBacking = savedInstanceState.getBoolean("KEY_mIsBacking");

        logger.debug("end");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.debug("start");


        outState.putBoolean("KEY_mIsBacking", isBacking);

        logger.debug("end");
    }


    /**
     * 前の画面に戻ったかどうか
     */
    private boolean isBacking = false;

}
