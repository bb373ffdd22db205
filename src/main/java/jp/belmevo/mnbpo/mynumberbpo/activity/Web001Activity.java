/*
 * Runs the start screen that checks whether the installed app version may be used. onCreate starts
 * the config file unzip. Every page load starts the common library version check with the
 * installed versionName. Both report back through EventBus, which this activity hears only between
 * onResume and onPause. The version result picks a dialog, and when no update is needed it sets
 * updateChecked, which turns the Back key into a dialog. Page commands in handleUrl open the
 * store, exit, retry the check, move to 002.html or restart from the splash.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.service.LibraryIntentService;

import feature.FeatureManager;

import model.AppUpdateStatus;
import model.CommonLibraryEvent;
import model.CommonLibraryResultCode;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Web001Activity extends BaseWebActivity {
    // 共通ライブラリの呼び出しが正常終了した場合で且つアップデート不要と判定された場合にtrue
    private boolean updateChecked = false;

    /**
     * eventhandler
     * Configfileコピー結果
     *
     * @param result コピー結果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Boolean result) {
        this.logger.debug("start");
        // コピー処理失敗
        if (!result) {
            // A false result is logged as a copy failure and shown as E000999; true is only
            // logged.
            this.logger.error("Configfiles copy error");
            this.showErrorDialog("E000999", true, null);
        } else {
            this.logger.debug("Configfiles copy success");
        }
        this.logger.debug("end");
    }

    /**
     * eventhandler
     * 共通ライブラリの呼び出し結果
     *
     * @param event 検証に使う処理結果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CommonLibraryEvent event) {
        this.logger.debug("start");
        if (event.resultCode == CommonLibraryResultCode.CLRESULT_OK) {
            // The event carries only the result code; the update status itself is read from
            // FeatureManager.
            AppUpdateStatus updateStatus = FeatureManager.getAppUpdateStatus();
            // 疎通時エラーを許容する場合のみ
            if (App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
                // With this resource flag on, any status is replaced by APP_UPDATE_NONE, so the
                // screen acts as if the app were current.
                updateStatus = AppUpdateStatus.APP_UPDATE_NONE;
            }

            // Statuses not listed reach the empty default and leave the current dialog as it is.
            switch (updateStatus) {
                case APP_UPDATE_NG:
                    this.showDialog2("E001003");
                    break;
                case APP_UPDATE_NONE: // アプリは最新の場合
                    this.updateChecked = true;
                    // On Wi-Fi dialog I001003 is shown; on any other network, or with none, the
                    // dialog is closed.
                    if (this.isWifiConnected()) {
                        this.showDialog2("I001003");
                    } else {
                        this.closeDialog2();
                    }
                    break;
                case APP_UPDATE_NEED: // バージョンが合致しない
                    this.showDialog2("E001001");
                    break;
                default:
            }
        // ユーザキャンセルの場合
        } else if (event.resultCode == CommonLibraryResultCode.CLRESULT_NG_CANCEL){
            // 何もしない
        // 何かしらのエラーの場合
        } else {
            // Every result code other than OK and CLRESULT_NG_CANCEL ends here with E001002.
            this.showDialog2("E001002");
        }
        this.logger.debug("end");
    }

    /**
     * 画面遷移処理
     *
     * @param nextFileName 次画面
     */
    private void changePage(final String nextFileName) {
        this.logger.debug("start");
        // 画面遷移(画面IDと画面ファイル名のマッピング)

        if (nextFileName.equals("002.html")) {
            // Only 002.html is mapped; request code 0 is the code onActivityResult checks.
            this.startActivityForResult(Web002Activity.newIntent(this), 0);
        }

        this.logger.debug("end");
    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, Web001Activity.class);
    }

    /**
     * アプリの versionName を取得
     */
    private String getAppVersion(){
        this.logger.debug("start");
        String version = "";
        String packageName = this.getPackageName();
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            // If the lookup throws, the error is logged and the empty initial string is what the
            // check receives.
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.logger.error(e.getMessage());
        }
        this.logger.debug("end");
        return  version;
    }

    /**
     *Wi-Fi接続確認
     */
    private boolean isWifiConnected() {
        this.logger.debug("start");
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // API 28 and above reads the active network's capabilities, and a null result counts
            // as not connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NetworkCapabilities nt = cm.getNetworkCapabilities(cm.getActiveNetwork());
                connected = nt != null && nt.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else {
                // Android9未満対応
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Older devices compare the active network's type instead; no active network gives
                // false.
                connected = networkInfo != null &&
                        (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }

        this.logger.debug("end");
        return connected;
    }

    /**
     * 最新版アプリダウンロード
     */
    private void openStore() {
        this.logger.debug("start");
        // ストア起動
        String storeUrl = String.format("market://details?id=%s", this.getPackageName());
        Intent storeIntent = new Intent();
        storeIntent.setAction(Intent.ACTION_VIEW);
        storeIntent.setData(Uri.parse(storeUrl));
        storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(storeIntent);
        this.logger.debug("end");
    }

    /**
     * 子画面から戻ってきた場合の処理
     *
     * @param resultCode 子画面での処理結果
     * @param returned   子画面から戻ってきたintent
     */
    private void handleResult(final int resultCode, final Intent returned) {
    }

    /**
     * アプリのバージョンチェッくリトライ
     */
    private void retryCheck() {
        this.logger.debug("start");
        // Dialog I001002 is shown before the check restarts; the outcome returns through the
        // CommonLibraryEvent handler.
        this.showDialog2("I001002");
        this.startLibraryService();
        this.logger.debug("end");
    }

    /**
     * 共通ライブラリの呼び出し
     */
    private void startLibraryService() {
        this.logger.debug("start");
        // The service answers only through EventBus, so its result reaches this activity while it
        // is registered between onResume and onPause.
        LibraryIntentService.startCheckVersion(this, this.getAppVersion());
        this.logger.debug("end");
    }

    @Override
    public String getPageName() {
        return "001.html";
    }

    @Override
    protected void handleUrl(final String url) {
        this.logger.debug("start");
        Map<String, String> uriValues = StringUtils.parseUrl(url);

        String hostName = StringUtils.isNullOrEmpty(uriValues.get("host")) ? "" : uriValues.get("host");
        String fileName = StringUtils.isNullOrEmpty(uriValues.get("file")) ? "" : (uriValues.get("file") + ".html");
        // urlに該当しない場合、強制遷移
        if (!fileName.equals(this.getPageName())) {
            this.webView.stopLoading();
        }

        if (StringUtils.isNullOrEmpty(hostName)) {
            this.logger.debug("hostName null or empty");
            return;
        }

        // Hosts not listed here are ignored.
        switch (hostName) {
            case "versionup":
                this.openStore();
                break;
            case "exit":
                // exit passes a fixed identifier to finishWithPage in place of a page file name.
                this.finishWithPage("096EC600-DC9B-40B8-82FB-79A8C8E5D6A1");
                break;
            case "retry":
                this.retryCheck();
                break;
            case "changepage":
                // A changepage URL names another file, so the load was already stopped above
                // before the native screen opens.
                this.changePage(fileName);
                break;
            case "reset":
                this.goToSplash();
                break;
        }
        this.logger.debug("end");
    }

    /**
     * WebViewページ読み込み完了
     */
    @Override
    protected void onPageLoaded(final WebView view, final String url) {
        super.onPageLoaded(view, url);
        this.logger.debug("start");
        // Runs on each page load the base class reports, so a reload repeats the version check.
        this.startLibraryService();
        this.logger.debug("end");
    }

    /**
     * ハードウェアキー入力
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        this.logger.debug("start");
        // Before an up-to-date result, Back goes straight to the base class.
        if (this.updateChecked && KeyEvent.ACTION_DOWN == event.getAction()) {
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                this.logger.debug("BACK key down");
                // UPDATE不要画面で、共通処理成功時は処理行わない
                this.showDialog2("I001001");
                this.logger.debug("end");
                // Returning true consumes the key, so the base class never sees this Back press.
                return true;
            }
        }
        this.logger.debug("end");
        return super.dispatchKeyEvent(event);
    }

    /**
     * 子画面からの戻り処理
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent returned) {
        super.onActivityResult(requestCode, resultCode, returned);
        this.logger.debug("start");
        if (requestCode == 0) {
            this.handleResult(resultCode, returned);
        }
        this.logger.debug("end");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The unzip starts once per creation; its Boolean result is handled only if it is posted
        // after onResume registers.
        super.onCreate(savedInstanceState);

        //Configfilesコピー
        LibraryIntentService.startUnzipConfigFile(this);
    }

    @Override
    protected void onPause() {
        this.logger.debug("start");
        // Pairs with the register in onResume; they must stay balanced because EventBus throws on
        // registering a subscriber twice.
        EventBus.getDefault().unregister(this);
        this.logger.debug("end");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.logger.debug("start");
        EventBus.getDefault().register(this);
        this.logger.debug("end");
    }
}
