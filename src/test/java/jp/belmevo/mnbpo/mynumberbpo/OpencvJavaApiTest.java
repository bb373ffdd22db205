package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.belmevo.mnbpo.mynumberbpo.jni.OpencvJavaApi;

/**
 * Job 22: cvImencode encodes a Mat and returns the buffer's address (cvImwrite writes to a device
 * path: not run). The check runs in a JVM of its own: the splash's OpenCVLoader may have bound
 * opencv_java3 to Robolectric's class loader already, and a native fault must not end the run.
 */
public class OpencvJavaApiTest {

    @Test
    public void cvImencodeReturnsThePngOfTheMatWithAndWithoutParams() throws Exception {
        File log = File.createTempFile("opencv", ".log");
        log.deleteOnExit();
        // Uses Surefire's test class path when it is set, and the current class path otherwise.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:+SuppressFatalErrorMessage",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                OpencvJavaApiTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 60 seconds is killed. ended is false only if it is still
        // alive straight after that, and -1 then fails the check.
        boolean ended = java.waitFor(60, TimeUnit.SECONDS) || !java.destroyForcibly().isAlive();
        // The child's whole output becomes the failure message. The exit value is 0 only when main
        // returned, since a failed assertion or a native fault ends it otherwise.
        assertEquals(new String(Files.readAllBytes(log.toPath())), 0, ended ? java.exitValue() : -1);
    }

    public static void main(String[] args) throws Exception {
        Class.forName(OpencvJavaApi.class.getName());  // its static block loads opencv_java3
        Mat image = new Mat(60, 80, CvType.CV_8UC3);
        // 60 rows x 80 columns x 3 channels = 14,400 bytes, filled row by row by put.
        byte[] pixels = new byte[60 * 80 * 3];
        // (i / 3) % 80 is the column: columns 0-39 get channels 0, 30 and 60, and columns 40-79
        // get 250, 249 and 248.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) ((i / 3) % 80 < 40 ? 30 * (i % 3) : 250 - i % 3);  // two colour stripes
        }
        image.put(0, 0, pixels);
        // 0 passes no parameter Mat.
        byte[] png = encode(image, 0);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // Compression 0 and 9 must give clearly different sizes, which shows that the params Mat
        // reaches the encoder.
        byte[] stored = encode(image, new MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION, 0).nativeObj);
        byte[] packed = encode(image, new MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION, 9).nativeObj);
        assertTrue(stored.length > 2 * packed.length);
    }

    /** The PNG that cvImencode hands back (the caller then owns the buffer), checked against the image. */
    private static byte[] encode(Mat image, long params) {
        long address = OpencvJavaApi.cvImencode(".png", image.nativeObj, params);
        // Zero would mean that no buffer came back.
        assertNotEquals(0, address);
        for (int i = 0; i < 3; i++) {  // cvImencode's wrappers are collected: the image and the buffer stay
            System.gc();
            System.runFinalization();
        }
        byte[] png = MatOfByte.fromNativeAddr(address).toArray();
        Mat decoded = Imgcodecs.imdecode(new MatOfByte(png), Imgcodecs.IMREAD_UNCHANGED);
        // PNG is lossless, so the largest per-pixel difference after decoding must be exactly 0.
        assertEquals(0, Core.norm(image, decoded, Core.NORM_INF), 0);
        return png;
    }
}
