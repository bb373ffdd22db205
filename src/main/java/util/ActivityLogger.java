/*
 * Thin wrapper over android.util.Log. It writes every line under one tag and prefixes each message
 * with the name of the method that called debug, info or error.
 */
package util;

import android.content.Context;
import android.util.Log;

/**
 * 画面・ビュー用ロガー（各行に呼び出し元メソッド名を付ける）
 */
public class ActivityLogger {
    private String tag;

    public ActivityLogger(Context context, String tag) {
        init(context, tag);
    }

    public void init(Context context, String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, format(message));
    }

    public void info(String message) {
        Log.i(tag, format(message));
    }

    public void error(String message) {
        Log.e(tag, format(message));
    }

    // [0]format [1]debug/info/error [2]呼び出し元（Android でも VM のフレームは含まれない）
    private static String format(String message) {
        // Index 2 names the caller only because format is called directly from the three log
        // methods; adding another helper in between would log the wrong name. For example,
        // debug("start") inside onResume logs "onResume: start".
        return new Throwable().getStackTrace()[2].getMethodName() + ": " + message;
    }
}
