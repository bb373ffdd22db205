/*
 * Holds one process-wide JNI binding to the native common library and keeps it in App, and loads
 * OpenCV and the other native libraries when the class is first initialised. getInstance creates
 * the binding on first use and runs native initialisation until it reports success. It returns
 * null while initialisation has not succeeded, so callers only get an initialised instance. On
 * finalisation the instance that App holds is released.
 */
package jp.belmevo.mnbpo.mynumberbpo.jni;

import jp.belmevo.mnbpo.mynumberbpo.app.App;

public class NativeLibraryCaller {
    // 共通ライブラリの初期化に成功したか
    private boolean initialized = false;

    /**
     * Returns the shared instance, or null when initCommonLibrary reports failure. The paths, mode
     * and WATextY only matter on a call that actually runs initialisation, so once it has
     * succeeded, later arguments are ignored.
     */
    public static NativeLibraryCaller getInstance(String ReadOnlyFolderPath, String CardFolderPath, String NFCCacheFolderPath, int AppMode, int WATextY) {
        NativeLibraryCaller ret = App.getNativeLibraryCaller();
        if(ret == null) {
            ret = new NativeLibraryCaller();
            App.setNativeLibraryCaller(ret);
        }
        // 初期化に失敗した場合は使わせず、次の呼び出しで初期化し直す
        if(!ret.initialized) {
            ret.initialized = ret.initCommonLibrary(ReadOnlyFolderPath, CardFolderPath, NFCCacheFolderPath, AppMode, WATextY);
        }
        return ret.initialized ? ret : null;
    }

    @Override
    protected void finalize() throws Throwable{
	try {
            super.finalize();
	} finally {
            // Releases whichever instance App currently holds, not necessarily this object;
            // nothing is released when App holds none.
            NativeLibraryCaller nativeLibraryCaller = App.getNativeLibraryCaller();
            if(nativeLibraryCaller != null) {
                nativeLibraryCaller.releaseCommonLibrary();
            }
	}
    }

    public native String checkAppVersion(String strVer);
    public native int getCheckAppVersionResult();
    public native String login(String strPin);
    public native String changePassword(String strPinOld, String strPinNew);
    public native String decideAccount(String strKojinNo);
    public native int getHonninKu();
    public native boolean setHonninKu(int nHonninKuId);
    public native int getGazouKu();
    public native boolean setGazouKu(int nGazouKuId);
    public native boolean setImage(int nType, byte[] imageBuff, int width, int height, int origLng);
    public native int getOCRResult(int nType);
    public native String getImageBASE64(int nType);
    public native String registMynumber();
    public native String getPersonId();
    public native boolean setPersonId(String strPersonId);
    public native String getFamilyInfo();
    public native String getMynumber();
    public native boolean setMynumber(String strMynumber);
    public native boolean readFeature(int nType, byte[] imageBuff, int width, int height, int origLng);
    public native int getFeatureType(int nType);
    public native boolean cancelCommunication();
    public native int checkMynumber(String strMynumber);
    public native void deleteTargetData();

    /**
     * Must return true before the other native methods are used; getInstance stores its result in
     * initialized.
     */
    public native boolean initCommonLibrary(String strReadOnlyFolderPath, String strCardFolderPath, String strNFCCacheFolderPath, int iAppMode, int WATextY);
    public native boolean releaseCommonLibrary();
    
    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("CharacterReaderEngine");
        System.loadLibrary("FeatureExtraction");
        System.loadLibrary("FeatureSearch");
        System.loadLibrary("MynumberLib");
    }
}
