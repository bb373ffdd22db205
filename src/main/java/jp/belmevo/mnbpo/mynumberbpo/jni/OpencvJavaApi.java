package jp.belmevo.mnbpo.mynumberbpo.jni;

import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class OpencvJavaApi {
    static {
        System.loadLibrary("opencv_java3");
    }
    // Encodes the image and returns the native address of the encoded buffer, or 0 on failure
    public static long cvImencode(String ext, long mat_buff_addr, long mat_params) {
        long ret = 0;
        Mat _img = new Mat(mat_buff_addr);
        MatOfByte _buff = new MatOfByte();
        boolean _result;
        if(mat_params != 0) {
            Mat _params = new Mat(mat_params);
            _result = Imgcodecs.imencode(ext, _img, _buff, new MatOfInt(_params));
        } else {
            _result = Imgcodecs.imencode(ext, _img, _buff);
        }
        if(_result) {
            ret = _buff.nativeObj;
        }
        return ret;
    }
    
    public static boolean cvImwrite(String filename, long mat_img_addr, long mat_params_addr) {
        Mat _img = new Mat(mat_img_addr);
        Mat _params = new Mat(mat_params_addr);
        return Imgcodecs.imwrite("/data/data/jp.belmevo.mnbpo.mynumberbpo/files/" + filename, _img, new MatOfInt(_params));
    }
}
