/*
 * Runs the web page 004.html and turns the custom URLs it loads into actions chosen by their host
 * part: page changes, back, cancel, reset and login. Login hands the password to
 * LibraryIntentService and shows a loading dialog. The outcome comes back later as a
 * CommonLibraryEvent through EventBus, and a successful result opens the 005 page. The activity is
 * registered on the bus only between onResume and onPause, so it receives results only while it is
 * in the foreground.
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

public class Web004Activity extends BaseWebActivity {
    //================================================================================
    // private constant
    //================================================================================
    private static final int REQUEST_CODE_005 = 0;
    private static final int REQUEST_CODE_006 = 1;

    //================================================================================
    // private instance parameter
    //================================================================================
    private String mPassword = null;

    //================================================================================
    // private method
    //================================================================================
    private void openPage(String file) {
        logger.debug("start");

        // Only 005.html and 006.html launch anything. Any other name does nothing, including the
        // empty string that handleUrl produces when the URL has no file.
        if (file.equals("005.html")) {
            startActivityForResult(Web005Activity.createIntent(this), REQUEST_CODE_005);
        } else if (file.equals("006.html")) {
            startActivityForResult(Web006Activity.createIntent(this), REQUEST_CODE_006);
        }

        logger.debug("end");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, Web004Activity.class);
    }

    private void handleWeb005Result(int resultCode, Intent data) {
        logger.debug("start");

        logger.debug("end");
    }

    private void handleWeb006Result(int resultCode, Intent data) {
        logger.debug("start");

        logger.debug("end");
    }

    //================================================================================
    // public override method
    //================================================================================
    @Override
    public String getPageName() {
        logger.debug("start");

        logger.debug("end");
        // handleUrl compares the requested file against this name to decide whether to stop the
        // current load.
        return "004.html";
    }

    @Override
    protected void handleUrl(String url) {
        logger.debug("start");

        // A missing or empty host, file or password becomes "", so the code below never works on
        // null.
        Map<String, String> params = StringUtils.parseUrl(url);
        String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        // For example, file=005 gives "005.html", while a URL with no file gives "".
        String nextFile = StringUtils.isNullOrEmpty(params.get("file")) ? "" : params.get("file") + ".html";
        String password = StringUtils.isNullOrEmpty(params.get("password")) ? "" : params.get("password");

        // Loading is stopped unless the URL asks for this same page. A URL without a file gives
        // "", which never equals "004.html", so it is stopped too.
        if (!nextFile.equals(getPageName())) webView.stopLoading();

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            // Hosts not listed here fall through with no action.
            switch (hostName) {
                case "changepage":
                    openPage(nextFile);
                    break;
                case "back":
                    finishWithPage(nextFile);
                    break;
                case "cancel":
                    FeatureManager.cancel();
                    break;
                case "reset":
                    goToSplash();
                    break;
                case "login":
                    // Login needs the common library. Without it an error dialog replaces the
                    // login, and no loading dialog is left open waiting for a result event.
                    if (FeatureManager.getCommonLibrary() == null) {
                        showErrorDialog("E000998", false, null);
                    } else {
                        // ローディング表示
                        showDialog2("I000002");

                        // ライブラリサービス実行
                        LibraryIntentService.startLogin(this, password);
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

        // Cancels and closes the loading dialog only while a service run has started and not yet
        // finished, so a timeout outside a login leaves nothing to cancel.
        if (App.serviceStarted) {
            if (!App.serviceFinished) {
                FeatureManager.cancel();

                closeDialog2();
            }
        }
        logger.debug("end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        logger.debug("start");

        switch (requestCode) {
            case REQUEST_CODE_005:
                handleWeb005Result(resultCode, data);
                break;
            case REQUEST_CODE_006:
                handleWeb006Result(resultCode, data);
                break;
        }

        logger.debug("end");
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which startActivityForResult and the
     * dialogs below need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommonLibraryEvent event) {
        logger.debug("start");

        CommonLibraryResultCode resultCode = event.resultCode;
        // A successful login opens the same 005 page as changepage, using the same request code.
        if (resultCode == CommonLibraryResultCode.CLRESULT_OK) {
            startActivityForResult(Web005Activity.createIntent(this), REQUEST_CODE_005);
        } else if (resultCode == CommonLibraryResultCode.CLRESULT_NG_CANCEL) {
            // NOP
        } else {

            String code = event.errorCode;
            String detail = event.detail;

            // An empty detail is passed as null, so the dialog shows only the error code.
            showErrorDialog(code, false, "".equals(detail) ? null : detail);
        }

        logger.debug("end");
    }

    @Override
    protected void onPause() {

        logger.debug("start");

        // Paired with the register call in onResume. Without this, a second register on the next
        // resume would hit an activity that is already subscribed.
        EventBus.getDefault().unregister(this);

        logger.debug("end");

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        logger.debug("start");

        // Uses the same key that onSaveInstanceState writes.
        mPassword = savedInstanceState.getString("KEY_mPassword");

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

        logger.debug("end");
    }
}
