/*
 * Holds process-wide static state for the app: the application context, captured in onCreate, plus
 * a native library caller, a handle, a one-shot byte buffer and two service flags, which other
 * code sets and reads through static accessors. Until onCreate runs, getContext returns null.
 */
package jp.belmevo.mnbpo.mynumberbpo.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import jp.belmevo.mnbpo.mynumberbpo.jni.NativeLibraryCaller;

/**
 * Application class
 */
public class App extends Application {
    public static final String TAG = "App";

    private static Context appContext;
    private static NativeLibraryCaller nativeLibraryCaller = null;
    /**
     * Stays -1 until setHandle is called.
     */
    private static long handle = -1;

    static byte[] savedBytes;
    public static Boolean serviceStarted = false;
    public static Boolean serviceFinished = false;

    public static Context getContext() {
        return appContext;
    }

    public static long getHandle() {
        return handle;
    }

    public static NativeLibraryCaller getNativeLibraryCaller() {
        return nativeLibraryCaller;
    }

    // Returns a copy of the saved bytes once and clears them
    public static byte[] takeSavedBytes() {
        // Returns null when nothing was saved or the bytes were already taken, so a second call
        // without a new setSavedBytes also yields null.
        byte[] ret = null;
        if (savedBytes != null) {
            ret = savedBytes.clone();
            savedBytes = null;
        }
        return ret;
    }

    //Whether this app runs in the background or the screen is off
    public static boolean isAppInBackground() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE);

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // With the screen off, the app counts as background whatever its process importance.
        boolean isScreenOn = pm.isScreenOn();

        String name;
        // Only the entry whose process name equals this package decides the result; if none
        // matches, the method reports foreground.
        for (ActivityManager.RunningAppProcessInfo processInfo: activityManager.getRunningAppProcesses()) {
            name = processInfo.processName;
            if (name.equals(getContext().getPackageName())) {
                // With the screen on, any importance other than the five listed (for example
                // foreground or visible) means foreground.
                if( isScreenOn &&
                        processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE &&
                        processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE &&
                        processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED &&
                        processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY &&
                        processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setHandle(long handle) {
        App.handle = handle;
    }

    public static void setNativeLibraryCaller(NativeLibraryCaller nativeLibraryCaller) {
        App.nativeLibraryCaller = nativeLibraryCaller;
    }

    public static void setSavedBytes(byte[] buff) {
        // Stores a clone, so later changes to the caller's array do not reach the saved copy; a
        // null argument throws NullPointerException.
        savedBytes = buff.clone();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "--- onCreate() in ---");

        appContext = getApplicationContext();
    }
}
