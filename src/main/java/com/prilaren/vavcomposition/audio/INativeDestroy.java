/*
 * Contract for native state: nativeInit returns a long handle that nativeDestroy later takes.
 */
package com.prilaren.vavcomposition.audio;

public interface INativeDestroy {
    long nativeInit();

    void nativeDestroy(long ptr);
}
