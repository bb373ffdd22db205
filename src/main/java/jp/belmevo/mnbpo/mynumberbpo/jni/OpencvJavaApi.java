/*
 * Lets native code encode images and write them to files through OpenCV's Java API. Native callers
 * pass Mat addresses as longs, which are wrapped without taking ownership. cvImencode hands back
 * the address of a new Mat header so the encoded bytes outlive the Java objects.
 */
package jp.belmevo.mnbpo.mynumberbpo.jni;

import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;

import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.imgcodecs.Imgcodecs;

public class OpencvJavaApi {
    static {
        System.loadLibrary("opencv_java3");
    }

    // 呼び出し元（ネイティブ）が所有する Mat：Java のファイナライザでは解放しない
    private static class NativeOwnedMat extends Mat {
        NativeOwnedMat(long addr) {
            super(addr);
        }

        // m とデータを共有する新しい Mat（呼び出し元に渡す）
        NativeOwnedMat(Mat m) {
            super(m, Range.all());
        }

        /**
         * An empty finaliser keeps Mat's own finaliser from deleting the native object when the
         * wrapper is garbage collected.
         */
        @Override
        protected void finalize() {
        }
    }

    // Encodes the image and returns the native address of the encoded buffer (the caller owns it), or 0 on failure
    public static long cvImencode(String ext, long mat_buff_addr, long mat_params) {
        long ret = 0;
        Mat _img = new NativeOwnedMat(mat_buff_addr);
        MatOfByte _buff = new MatOfByte();
        boolean _result;
        if(mat_params != 0) {
            Mat _params = new NativeOwnedMat(mat_params);
            _result = Imgcodecs.imencode(ext, _img, _buff, new MatOfInt(_params));
        } else {
            _result = Imgcodecs.imencode(ext, _img, _buff);
        }
        if(_result) {
            // The returned header shares _buff's data and is never finalised from Java, so the
            // native caller must free it. The data stays valid even after _buff is collected.
            ret = new NativeOwnedMat(_buff).nativeObj;
        }
        return ret;
    }
    
    public static boolean cvImwrite(String filename, long mat_img_addr, long mat_params_addr) {
        Mat _img = new NativeOwnedMat(mat_img_addr);
        Mat _params = new NativeOwnedMat(mat_params_addr);
        // filename is appended to a fixed absolute directory. _params is always wrapped here, so
        // mat_params_addr must be a valid Mat address, unlike cvImencode, where 0 means no
        // parameters.
        return Imgcodecs.imwrite("/data/data/jp.belmevo.mnbpo.mynumberbpo/files/" + filename, _img, new MatOfInt(_params));
    }
}
