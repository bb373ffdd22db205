/*
 * Runs the two-image registration screen, page 025.html, which shows two certificate images and
 * sends the registration. When this page finishes loading, the CERTIFICATE1 and CERTIFICATE2 image
 * paths are pushed into it through two javascript calls. The send link shows dialog I000002 and
 * starts the registration in LibraryIntentService. The result returns as a CommonLibraryEvent,
 * delivered only between onResume and onPause, and the dialog shown depends on whether every
 * family member is registered. onResume restarts the registration when the App flags show a run
 * that started and has not finished.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.service.LibraryIntentService;

import feature.FeatureManager;

import model.CardType;
import model.CommonLibraryEvent;
import model.CommonLibraryResultCode;
import model.FamilyInfo;
import model.FamilyMember;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 【025】画像2枚の登録画面
 */
public class Web025Activity extends BaseWebActivity {

    /**
     * Web025ActivityにIntentを作成します。
     * @param context　コンテキスト
     * @return Intent
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, Web025Activity.class);
    }

    @Override
    protected void onSessionTimeout() {
        super.onSessionTimeout();
        logger.debug("start");

        // Clears FeatureManager data and returns to 010.html after the base timeout handling.
        FeatureManager.clearData();

        finishWithPage("010.html");
        logger.debug("end");
    }

    @Override
    protected void onLogout() {
        logoutToHome();
    }

    @Override
    protected void onPageLoaded(final WebView view, final String url) {
        super.onPageLoaded(view, url);
        logger.debug("start");

        // Images are pushed only when the loaded URL is this screen's own page.
        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            // ファイルをwebviewにセット
            showCertificates();
        }

        logger.debug("end");
    }

    @Override
    protected void handleUrl(final String url) {
        logger.debug("start");

        final Map<String, String> params = StringUtils.parseUrl(url);

        final String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        final String fileName = StringUtils.isNullOrEmpty(params.get("file")) ? "" : (params.get("file") + ".html");

        // Loading stops unless the link targets 025.html, and also when file is empty.
        if (!fileName.equals(getPageName())) {
            webView.stopLoading();
        }

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
            return;
        }

        // A host other than back, reset, cancel or send does nothing.
        switch (hostName) {
            case "back":
                finishWithPage(fileName);
                break;
            case "reset":
                goToSplash();
                break;
            // Cancel only calls FeatureManager.cancel; the screen stays open.
            case "cancel":
                FeatureManager.cancel();
                break;
            case "send":
                // The progress dialog appears first, and the service result is handled later in
                // onEventMainThread.
                showDialog2("I000002");
                LibraryIntentService.startRegistMynumber(this);
                break;
        }

        logger.debug("end");
    }

    /**
     * 証明書1,2を表示します。
     */
    private boolean showCertificates() {
        logger.debug("start");

        // Finds the family member whose honninKu matches the current one. A status of NG, or no
        // match, returns false before either image is sent. The member itself is used only for
        // this check.
        final int familyIndex = FeatureManager.getHonninKu();
        final FamilyInfo info = FeatureManager.getFamilyInfo();
        FamilyMember member = null;

        if ("NG".equals(info.status)) {
            logger.error("getFamilyInfo error");
            return false;
        }
        for (FamilyMember m : info.familyList) {
            if (m.honninKu == familyIndex) {
                member = m;
                break;
            }
        }
        if (member == null) {
            logger.error("familyInfo is null");
            return false;
        }

        String file1 = FeatureManager.getImageFile(CardType.TYPE_CERTIFICATE1);
        String file2 = FeatureManager.getImageFile(CardType.TYPE_CERTIFICATE2);

        // Each path goes through StringUtils.toJsString. The first goes to setImage1 and the
        // second to setImage2, as two separate javascript loads.
        webView.loadUrl("javascript:setImage1(" + StringUtils.toJsString(file1) + ");");
        webView.loadUrl("javascript:setImage2(" + StringUtils.toJsString(file2) + ");");

        logger.debug("end");
        return true;
    }

    @Override
    public String getPageName() {
        logger.debug("start");

        logger.debug("end");
        return "025.html";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CommonLibraryEvent event) {
        // Runs on the main thread per ThreadMode.MAIN, so dialogs can be shown here.
        logger.debug("start");

        CommonLibraryResultCode resultCode = event.resultCode;

        if (resultCode == CommonLibraryResultCode.CLRESULT_OK) {
            FamilyInfo info = FeatureManager.getFamilyInfo();
            if ("NG".equals(info.status)) {
                logger.error("getFamilyInfo error");
            } else {
                // hasComplete is true only if every member has registered set; for example, one
                // unregistered member of three gives I012001. An empty familyList shows I012002.
                boolean hasComplete = true;
                for (FamilyMember m : info.familyList) {
                    if (!m.registered) {
                        hasComplete = false;
                    }
                }
                if (hasComplete) {
                    showDialog2("I012002");
                } else {
                    showDialog2("I012001");
                }
            }
        } else if (resultCode == CommonLibraryResultCode.CLRESULT_NG_CANCEL) {
            // nothing
        } else {
            // その他のエラーはエラーダイアログを表示
            String errTitle = event.errorCode;
            String errMessage = event.detail;
            // An empty detail becomes null, and no buzzer sounds for these errors.
            boolean hasBuzzer = false;
            showErrorDialog(errTitle, hasBuzzer, "".equals(errMessage) ? null : errMessage);
        }

        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("start");

        // When the App flags show a registration that started and has not finished, it is started
        // again.
        if (App.serviceStarted && !App.serviceFinished) {
            // 前回の処理が未終了のため再度呼び出し
            logger.debug("retry regist MyNumber");
            LibraryIntentService.startRegistMynumber(this);
        }

        // Paired with the unregister in onPause, so events are delivered only while the screen is
        // resumed.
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

        // Restores nextActivity from the key saved in onSaveInstanceState.
        nextActivity = savedInstanceState.getInt("KEY_mNextActivity");

        logger.debug("end");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.debug("start");

        // Saved under the key that onRestoreInstanceState reads back.
        outState.putInt("KEY_mNextActivity", nextActivity);

        logger.debug("end");
    }


    /**
     * 遷移先のActivity
     */
    private int nextActivity;

}
