/*
 * Base for screens that show a bundled HTML page in a WebView and react to the links the page
 * follows. onCreate loads the page named by getPageName, and every navigation the page starts is
 * handed to the subclass's handleUrl instead of being loaded. A main-thread timer, restarted on
 * resume and on each user interaction, calls onSessionTimeout after a period of inactivity. onStop
 * calls onLogout when the app has gone to the background. Screens are chained with
 * startActivityForResult and leave via finishWithPage, which unwinds the stack to the screen whose
 * page name matches.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.app.App;

import util.ActivityLogger;
import util.StringUtils;

/**
 * HTML画面（WebView）を表示する画面の基底クラス
 */
public abstract class BaseWebActivity extends AppCompatActivity {
    // 遷移先の画面名を結果に載せるキー
    public static final String EXTRA_PAGE = "page";
    /**
     * Length of the error beep in milliseconds, and also the delay before the tone generator is
     * released.
     */
    private static final int BUZZER_MILLIS = 200;

    protected ActivityLogger logger;
    protected WebView webView;

    /**
     * Handler bound to the thread that creates the activity, the main thread, so the timeout runs
     * there.
     */
    private final Handler sessionHandler = new Handler();
    private final Runnable sessionTimeout = new Runnable() {
        @Override
        public void run() {
            onSessionTimeout();
        }
    };

    /**
     * File name of the bundled page, e.g. "003.html"; it builds the load URL and decides where the
     * result chain stops.
     */
    public abstract String getPageName();

    /**
     * Receives every URL the page navigates to; the WebView does not load it itself.
     */
    protected abstract void handleUrl(String url);

    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new ActivityLogger(this, getClass().getSimpleName());
        setContentView(getLayoutId());

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                // Returning true cancels the WebView's own navigation, so pages change only
                // through handleUrl.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded(view, url);
            }
        });
        webView.loadUrl(StringUtils.getPageUrl(getPageName()));
    }

    /**
     * WebViewページ読み込み完了
     */
    protected void onPageLoaded(WebView view, String url) {
        logger.debug(url);
    }

    /**
     * 一定時間操作がなかった場合
     */
    protected void onSessionTimeout() {
        logger.debug("session timeout");
    }

    /**
     * アプリがバックグラウンドに移った場合
     */
    protected void onLogout() {
        logger.debug("logout");
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartSessionTimer();
    }

    @Override
    protected void onPause() {
        // Stops the pending timeout so a paused screen cannot time out; onResume posts a fresh
        // one.
        sessionHandler.removeCallbacks(sessionTimeout);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when the whole app is in the background, not when another of its screens covers
        // this one.
        if (App.isAppInBackground()) {
            onLogout();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        restartSessionTimer();
    }

    private void restartSessionTimer() {
        // Removing the old callback first keeps at most one timeout pending; the delay is read in
        // milliseconds from the time_session_timeout resource.
        sessionHandler.removeCallbacks(sessionTimeout);
        sessionHandler.postDelayed(sessionTimeout, getResources().getInteger(R.integer.time_session_timeout));
    }

    /**
     * 画面名を結果に載せて終了する（呼び出し元はその画面まで戻る）
     */
    protected void finishWithPage(String page) {
        // The caller's onActivityResult reads this page name and keeps unwinding until it reaches
        // the screen with that name.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAGE, page));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; only the page extra decides. Example: 113 finishes with
        // "010.html", and 013 gets it. Its own name is "013.html", so 013 finishes with "010.html"
        // too. The chain stops at the screen whose getPageName returns "010.html". A result
        // without data or without the extra also stops the chain here.
        String page = data == null ? null : data.getStringExtra(EXTRA_PAGE);
        if (page != null && !page.equals(getPageName())) {
            finishWithPage(page);
        }
    }

    /**
     * スプラッシュ画面から再開する
     */
    protected void goToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the task, so the splash
        // screen starts alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * ログイン画面へ戻る
     */
    protected void logoutToHome() {
        finishWithPage("004.html");
    }

    protected void showDialog2(String id) {
        // Runs the page's own showDialog2 function; toJsString turns the id into a JavaScript
        // string literal.
        webView.loadUrl("javascript:showDialog2(" + StringUtils.toJsString(id) + ");");
    }

    protected void closeDialog2() {
        webView.loadUrl("javascript:closeDialog2();");
    }

    protected void showMessageDialog(String id) {
        webView.loadUrl("javascript:showMessageDialog(" + StringUtils.toJsString(id) + ");");
    }

    /**
     * エラーダイアログ（タイトルはエラーコード、本文は同名の文字列リソース、なければ詳細）
     */
    protected void showErrorDialog(String code, boolean buzzer, String detail) {
        // getIdentifier returns 0 when no string resource has this name, and a null code skips the
        // lookup, so in both cases detail is shown instead.
        int id = code == null ? 0 : getResources().getIdentifier(code, "string", getPackageName());
        new AlertDialog.Builder(this)
                .setTitle(code)
                .setMessage(id != 0 ? getString(id) : detail)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        if (buzzer) {
            // A new generator is made for each beep and released after the tone.
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, BUZZER_MILLIS);
            // 鳴り終えたら解放する
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.release();
                }
            }, BUZZER_MILLIS);
        }
    }
}
