// Stand-in for the native mole detector libyolox_detector, given to Robolectric as YOLOXDetector's shadow (its package is
// instrumented, so loading the library does nothing): the model loads from its bytes, and detection finds one mole, a
// box (x, y, w, h in pixels, probability 0.9) of a tenth of the image's size a little below its middle.
package com.weltetec.moledetect;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YOLOXDetector.class)
public class ShadowYOLOXDetector {

    @Implementation
    protected static boolean Init(byte[] param, byte[] model) {
        // Either array empty makes Init fail; a null array throws.
        return param.length > 0 && model.length > 0;
    }

    @Implementation
    protected static void Release() {
    }

    @Implementation
    protected static DetectedObj[] Detect(Bitmap bitmap) {
        DetectedObj mole = new DetectedObj();
        mole.label = "mole";
        // A 200 x 100 bitmap gives x 90, y 55, w 20 and h 10, whatever its pixels show.
        mole.x = bitmap.getWidth() * 0.45f;
        mole.y = bitmap.getHeight() * 0.55f;
        mole.w = bitmap.getWidth() * 0.1f;
        mole.h = bitmap.getHeight() * 0.1f;
        mole.prob = 0.9f;
        return new DetectedObj[]{mole};
    }
}
