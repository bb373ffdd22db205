/*
 * Runs the password-change page 006.html. handleUrl reads host, file, current and new from the
 * link the page opens. On changepassword it shows a loading dialog, keeps both values, and hands
 * them to LibraryIntentService. The outcome returns asynchronously as a CommonLibraryEvent over
 * EventBus. The activity listens for it only between onResume and onPause. Both password fields
 * are carried across activity recreation through the saved-instance Bundle.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.service.LibraryIntentService;

import feature.FeatureManager;

import model.CommonLibraryEvent;
import model.CommonLibraryResultCode;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Web006Activity extends BaseWebActivity {
    //================================================================================
    // private instance parameter
    //================================================================================
    private String mPassword = null;
    private String mNewPassword = null;

    public static Intent createIntent(Context context) {
        return new Intent(context, Web006Activity.class);
    }

    //================================================================================
    // public override method
    //================================================================================
    @Override
    public String getPageName() {
        logger.debug("start");

        logger.debug("end");
        return "006.html";
    }

    @Override
    protected void handleUrl(String url) {
        logger.debug("start");

        Map<String, String> params = StringUtils.parseUrl(url);
        String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        String nextFile = StringUtils.isNullOrEmpty(params.get("file")) ? "" : params.get("file") + ".html";
        // A missing current or new parameter becomes "", so the service receives empty strings
        // rather than null.
        String currentPassword = StringUtils.isNullOrEmpty(params.get("current")) ? "" : params.get("current");
        String newPassword = StringUtils.isNullOrEmpty(params.get("new")) ? "" : params.get("new");

        // Every link stops loading unless its file names 006.html itself.
        if (!nextFile.equals(getPageName())) webView.stopLoading();

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            switch (hostName) {
                case "back":
                    finishWithPage(nextFile);
                    break;
                case "reset":
                    goToSplash();
                    break;
                case "cancel":
                    FeatureManager.cancel();
                    break;
                case "changepassword":
                    // With no common library, an error dialog is shown and no service is started.
                    // The password fields keep their earlier values.
                    if (FeatureManager.getCommonLibrary() == null) {
                        showErrorDialog("E000998", false, null);
                    } else {
                        // ローディング表示
                        showDialog2("I000002");

                        mPassword = currentPassword;
                        mNewPassword = newPassword;
                        // The service's result is delivered later to onEventMainThread, not
                        // returned here.
                        LibraryIntentService.startChangePassword(this, currentPassword, newPassword);
                    }
                    break;
            }

            logger.debug("end");
        }
    }

    @Override
    protected void onSessionTimeout() {
        super.onSessionTimeout();
        logger.debug("start");

        // The shared App flags mark a service run in progress. Only a run that has started but not
        // finished is cancelled and its loading dialog closed.
        if (App.serviceStarted) {
            if (!App.serviceFinished) {
                FeatureManager.cancel();

                closeDialog2();
            }
        }
        logger.debug("end");
    }

    @Override
    protected void onLogout() {
        logoutToHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("start");

        logger.debug("end");
    }

    /**
     * EventBus calls this on the main thread, and only while the activity is registered (from
     * onResume to onPause). A non-sticky event posted while paused is not delivered here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommonLibraryEvent event) {
        logger.debug("start");

        // On success an info dialog is shown. On cancel the code only logs, with no dialog.
        if (event.resultCode == CommonLibraryResultCode.CLRESULT_OK) {
            showDialog2("I006001");
        } else if (event.resultCode == CommonLibraryResultCode.CLRESULT_NG_CANCEL) {
            logger.debug("CommonLibraryResultCode.CLRESULT_NG_CANCEL");
        } else {
            String code = event.errorCode;
            String detail = event.detail;

            // An empty detail is passed on as null, so the dialog gets the same value for "" as
            // for a missing detail.
            showErrorDialog(code, false, "".equals(detail) ? null : detail);
        }
        logger.debug("end");
    }

    @Override
    protected void onPause() {

        logger.debug("start");

        // Unregisters before super.onPause, matching the register after super.onResume, so events
        // stop before the activity pauses.
        EventBus.getDefault().unregister(this);

        logger.debug("end");

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        logger.debug("start");

        // Bundle.getString returns null for an absent key, so these fields can come back null.
        mPassword = savedInstanceState.getString("KEY_mPassword");
        mNewPassword = savedInstanceState.getString("KEY_mNewPassword");

        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("start");

        EventBus.getDefault().register(this);

        logger.debug("end");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        logger.debug("start");

        outState.putString("KEY_mPassword", mPassword);
        outState.putString("KEY_mNewPassword", mNewPassword);

        logger.debug("end");
    }

}
