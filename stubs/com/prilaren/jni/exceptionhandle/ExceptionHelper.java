// Stand-in for the native asset decryption of libexceptionhandle: assets ship plain, so the bytes come back unchanged.
package com.prilaren.jni.exceptionhandle;

public class ExceptionHelper {

    public static byte[] ll111l1llll(byte[] source) {
        return source;
    }
}
