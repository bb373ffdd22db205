// Stand-in for OpenCV 3's Android loader (org.opencv.android.OpenCVLoader), which is not served:
// loads the native library the build puts at target/native/libopencv_java3.so.
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
