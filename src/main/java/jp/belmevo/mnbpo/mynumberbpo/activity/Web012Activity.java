/*
 * Runs the confirmation page 012.html for the member chosen on the 010 screen. After load it
 * pushes that member's name, My Number, birth date and card image into the page. It also decides
 * what send does. When there is more to continue and the main member (honninKu 0) is selected,
 * send opens Web020. Otherwise it shows a loading dialog and starts registration in
 * LibraryIntentService. The registration result arrives as a CommonLibraryEvent on the main
 * thread, and onResume restarts an unfinished registration run before listening again.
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

public class Web012Activity extends BaseWebActivity {
    //================================================================================
    // private instance parameter
    //================================================================================
    // 1: 送信時に020画面へ遷移する
    private int nextActivity;

    //================================================================================
    // private method
    //================================================================================
    public static Intent createIntent(Context context) {
        return new Intent(context, Web012Activity.class);
    }

    private void handleWeb020Result(int resultCode, Intent data) {
        logger.debug("start");

        logger.debug("end");

    }

    /**
     * Returns false and leaves the page unfilled when the status is "NG" or no member matches the
     * selected honninKu. onPageLoaded ignores the result.
     */
    private boolean fillPersonInfo() {

        logger.debug("start");

        // 選択中の本人区分取得
        int selectedIndex = FeatureManager.getHonninKu();

        // ファミリー情報取得
        FamilyInfo familyInfo = FeatureManager.getFamilyInfo();

        if ("NG".equals(familyInfo.status)) {
            logger.error("getFamilyInfo error");
            return false;
        }

        FamilyMember currentUser = null;
        // The selected value is the honninKu stored through setHonninKu on the 010 screen. The
        // first member carrying it is used.
        for (FamilyMember member : familyInfo.familyList) {
            if (member.honninKu == selectedIndex) {
                currentUser = member;
                break;
            }
        }
        if (currentUser == null) {
            logger.error("familyInfo is null");
            return false;
        }

        // 個人番号情報取得
        String myNumber = StringUtils.isNullOrEmpty(FeatureManager.getMynumber())
                ? ""
                : FeatureManager.getMynumber();

        // 個人番号画像取得
        String bmp = FeatureManager.getImageFile(CardType.TYPE_MYNUMBER);

        // A null or empty image result becomes "", so setImage always gets a string argument.
        String jpegImage = StringUtils.isNullOrEmpty(bmp)
                ? ""
                : bmp;

        webView.loadUrl("javascript:setName("
                + StringUtils.toJsString(currentUser.name)
                + ");");
        webView.loadUrl("javascript:setMyNumber("
                + StringUtils.toJsString(myNumber)
                + ");");
        // The birth date goes to setBirthday as three separate arguments: year, month, then day.
        webView.loadUrl("javascript:setBirthday("
                + StringUtils.toJsString(currentUser.getBirthYear())
                + ", "
                + StringUtils.toJsString(currentUser.getBirthMonth())
                + ", "
                + StringUtils.toJsString(currentUser.getBirthDay())
                + ");");
        webView.loadUrl("javascript:setImage("
                + StringUtils.toJsString(jpegImage)
                + ");");


        // Reset on every fill, so send defaults to direct registration. Saved and restored in the
        // instance state so the choice survives recreation.
        nextActivity = 0;

        // Both conditions must hold. With hasContinue true but a member whose honninKu is 2
        // selected, nextActivity stays 0 and send registers directly.
        if (familyInfo.hasContinue == Boolean.TRUE && currentUser.honninKu == 0) {
            nextActivity = 1;
            webView.loadUrl("javascript:setContinueMessage();");

        }

        logger.debug("end");

        return true;
    }

    //================================================================================
    // public override method
    //================================================================================
    @Override
    public String getPageName() {
        logger.debug("start");

        logger.debug("end");
        return "012.html";
    }

    @Override
    protected void handleUrl(String url) {
        logger.debug("start");

        Map<String, String> params = StringUtils.parseUrl(url);
        String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        String nextFile = StringUtils.isNullOrEmpty(params.get("file")) ? "" : params.get("file") + ".html";


        // Loading stops unless the link names 012.html itself.
        if (!nextFile.equals(getPageName())) webView.stopLoading();

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            switch (hostName) {
                case "reset":
                    goToSplash();
                    break;

                case "back":
                    finishWithPage(nextFile);
                    break;

                case "cancel":
                    FeatureManager.cancel();
                    break;

                case "send":
                    // Request code 1 here is the one onActivityResult routes to
                    // handleWeb020Result.
                    if (nextActivity == 1) {
                        startActivityForResult(Web020Activity.createIntent(this), 1);
                    } else {

                        // ローディング表示
                        showDialog2("I000002");

                        // 個人番号を登録
                        LibraryIntentService.startRegistMynumber(this);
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

        // セッションをタイムアウトさせる
        FeatureManager.clearData();

        // 010画面へ戻る
        finishWithPage("010.html");

        logger.debug("end");
    }

    @Override
    protected void onLogout() {
        logoutToHome();
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        super.onPageLoaded(view, url);
        logger.debug("start");

        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            fillPersonInfo();
        }
        logger.debug("end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        logger.debug("start");

        // Only request code 1, from the send branch, is routed. Other codes are ignored.
        switch (requestCode) {
            case 1:
                handleWeb020Result(resultCode, data);
                break;
        }

        logger.debug("end");

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommonLibraryEvent event) {
        logger.debug("start");
        CommonLibraryResultCode resultCode = event.resultCode;
        // On success the family data is read again and each member's registered flag checked. All
        // registered shows I012002, otherwise I012001. For flags [true,false] the result is
        // I012001. An empty list keeps isAllOn true and shows I012002.
        if (resultCode == CommonLibraryResultCode.CLRESULT_OK) {
            FamilyInfo familyInfo = FeatureManager.getFamilyInfo();
            if ("NG".equals(familyInfo.status)) {
                logger.error("getFamilyInfo error");
            } else {
                boolean isAllOn = true;
                for (FamilyMember member : familyInfo.familyList) {
                    if (member.registered == false) {
                        isAllOn = false;
                    }
                }
                if (isAllOn) {
                    showDialog2("I012002");
                } else {
                    showDialog2("I012001");
                }
            }
        } else if (resultCode == CommonLibraryResultCode.CLRESULT_NG_CANCEL) {
            // NOP
        } else {
            String code = event.errorCode;
            String detail = event.detail;

            // An empty detail is passed as null, the same as a missing detail.
            showErrorDialog(code, false, "".equals(detail) ? null : detail);
        }
        logger.debug("end");
    }

    @Override
    protected void onPause() {

        logger.debug("start");

        // Unregisters before super.onPause, so events stop reaching this screen while it is
        // paused.
        EventBus.getDefault().unregister(this);

        logger.debug("end");

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        logger.debug("start");

        nextActivity = savedInstanceState.getInt("KEY_mNextActivity");

        logger.debug("end");
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("start");

        // The shared App flags show a registration that started but has not finished. It is
        // started again, and EventBus registration follows so its result can be received.
        if (App.serviceStarted) {
            if (!App.serviceFinished) {
                // 個人番号を登録
                logger.debug("retry regist MyNumber");
                LibraryIntentService.startRegistMynumber(this);
            }
        }
        EventBus.getDefault().register(this);

        logger.debug("end");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        logger.debug("start");

        // Keeps the send choice made by fillPersonInfo across recreation. It is read back with
        // getInt, which yields 0 for an absent key.
        outState.putInt("KEY_mNextActivity", nextActivity);

        logger.debug("end");
    }
}
