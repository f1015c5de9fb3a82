/*
 * Static wrapper over the native yolox_detector library, which is loaded when the class is first
 * used. initNet reads the network's two binary files from assets and passes them to native Init,
 * detectMole hands a bitmap straight to native Detect, and releaseNet calls native Release.
 */
package com.weltetec.moledetect;

import android.graphics.Bitmap;

import com.prilaren.utils.EncryptShaderUtil;

public class YOLOXDetector {

    static {
        System.loadLibrary("yolox_detector");
    }

    public static DetectedObj[] detectMole(Bitmap newBitmap) {
        return Detect(newBitmap);
    }

    public static boolean initNet() {
        byte[] paramBin = EncryptShaderUtil.instance.getBinFromAsset("detect/model/model.param.bin");
        byte[] modelBin = EncryptShaderUtil.instance.getBinFromAsset("detect/model/model.bin");
        // Returns false without calling native code if either asset could not be read.
        if (paramBin == null || modelBin == null) {
            return false;
        }
        return Init(paramBin, modelBin);
    }

    public static void releaseNet() {
        Release();
    }


    private static native boolean Init(byte[] param, byte[] model);

    private static native void Release();


    private static native DetectedObj[] Detect(Bitmap bitmap);
}
