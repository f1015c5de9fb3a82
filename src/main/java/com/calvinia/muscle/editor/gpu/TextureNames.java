/*
 * Maps a texture unit index to its sampler uniform name; index 1 gives inputImageTexture2.
 */
package com.calvinia.muscle.editor.gpu;

public class TextureNames {

    public static String uniformName(int index) {
        if (index == 0) {
            return "inputImageTexture";
        } else {
            return "inputImageTexture" + (index + 1);
        }
    }
}
