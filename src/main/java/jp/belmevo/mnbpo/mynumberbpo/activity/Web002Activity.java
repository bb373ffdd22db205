/*
 * Shows page 002.html and opens the camera screen for 003.html once the config file copy tracked
 * by App.serviceStarted and App.serviceFinished is done. A changepage command records its target
 * in mIsPushNext and mFileNameNext. If the copy is complete it navigates at once; otherwise it
 * shows I000001, and navigation happens when a successful copy result arrives by EventBus.
 * onResume restarts an unfinished copy and registers for events, and onPause unregisters. The
 * pending target is saved and restored across recreation.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.service.LibraryIntentService;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Web002Activity extends BaseWebActivity {
    // 自画面からの遷移操作フラグ
    private Boolean mIsPushNext = false;
    // 遷移予定の画面ファイル名
    private String mFileNameNext = null;

    /**
     * 画面遷移処理
     *
     * @param nextFileName 次画面
     */
    private void changePage(final String nextFileName) {
        this.logger.debug("start");
        // Cleared first so a copy result arriving later does not navigate a second time.
        this.mIsPushNext = false;
        // 画面遷移(画面IDと画面ファイル名のマッピング)
        if (nextFileName.equals("003.html")) {
            // Any other file name leaves the screen in place.
            this.startActivityForResult(Camera003Activity.createIntent(this), 0);
        }
        this.logger.debug("end");
    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, Web002Activity.class);
    }

    /**
     * 子画面から戻ってきた場合の処理
     *
     * @param resultCode 子画面での処理結果
     * @param returned   子画面から戻ってきたintent
     */
    private void handleResult(final int resultCode, final Intent returned) {
    }

    @Override
    public String getPageName() {
        return "002.html";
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

        switch (hostName) {
            case "changepage":
                // The target is recorded before the check so a deferred copy result can still use
                // it.
                this.mIsPushNext = true;
                this.mFileNameNext = fileName;

                // 共通配置実施が完了しているか
                // 完了
                if (App.serviceStarted && App.serviceFinished) {
                    this.changePage(fileName);
                } else {
                    // Navigation waits; the Boolean handler below opens the recorded target when a
                    // successful copy result arrives.
                    this.showDialog2("I000001");
                }
                break;
            case "back":
                // back finishes with the file name parsed from this URL.
                this.finishWithPage(fileName);
                break;
            case "reset":
                this.goToSplash();
                break;
        }
        this.logger.debug("end");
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
            this.logger.error("Configfiles copy error");
            // On failure the pending target is kept, and only the error dialog appears.
            this.showErrorDialog("E000999", true, null);
        } else {
            this.logger.debug("Configfiles copy success");
            // A success with no pending changepage only logs.
            if (this.mIsPushNext) {
                this.changePage(this.mFileNameNext);
            }
        }
        this.logger.debug("end");
    }

    /**
     * 画面非アクティブ化
     */
    @Override
    protected void onPause() {
        this.logger.debug("start");
        EventBus.getDefault().unregister(this);
        this.logger.debug("end");
        super.onPause();
    }

    /**
     * 画面情報復帰
     * @param savedInstanceState 保存した画面の状態情報
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.logger.debug("start");
        // Reads the keys written in onSaveInstanceState, so a changepage waiting on the copy
        // survives recreation.
        this.mIsPushNext = savedInstanceState.getBoolean("KEY_mIsPushNext");
        this.mFileNameNext = savedInstanceState.getString("KEY_mFileNameNext");
        this.logger.debug("end");
    }

    /**
     * 画面アクティブ化
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.logger.debug("start");
        // 現在Services処理中 ＆ 未完了
        if (App.serviceStarted && !App.serviceFinished) {
            // A copy that has started but not finished is started again before registering, so a
            // completion event can still reach the pending changepage.
            this.logger.debug("retry copy Configfiles");
            LibraryIntentService.startUnzipConfigFile(this);
        }

        EventBus.getDefault().register(this);
        this.logger.debug("end");
    }

    /**
     * 画面情報保存
     *
     * @param outState WebViewが保持する画面の状態を表すbundle
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.logger.debug("start");
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putBoolean("KEY_mIsPushNext", this.mIsPushNext);
        outState.putString("KEY_mFileNameNext", this.mFileNameNext);
        this.logger.debug("end");
    }
}
