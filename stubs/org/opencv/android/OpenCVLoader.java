// Stand-in for OpenCV's Android loader (not in org.openpnp:opencv): loads openpnp's bundled native library instead.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
