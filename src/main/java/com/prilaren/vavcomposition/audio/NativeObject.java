/*
 * Base for objects that own one native instance: the constructor stores the handle from the
 * subclass's nativeInit, and destroy() passes it to nativeDestroy once, then zeroes it so repeated
 * calls do nothing. Subclasses compare nativeObj with 0 to decide whether native calls are still
 * allowed.
 */
package com.prilaren.vavcomposition.audio;

import java.io.FileDescriptor;

public abstract class NativeObject implements INativeDestroy{
    protected long nativeObj;

    public NativeObject(){
        nativeObj = nativeInit();
    }

    public synchronized void destroy(){
        if(nativeObj == 0){
            return;
        }
        nativeDestroy(nativeObj);
        nativeObj = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Just make sure we don't leak memory if dtor wasn't called properly.
        if(nativeObj != 0) {
            destroy();
        }
        super.finalize();
    }

    public synchronized long getNativeObj(){
        return nativeObj;
    }

    public native String nativeCompatPath(long ptr, FileDescriptor descriptor);

    public String nativeCompatPath(FileDescriptor descriptor){
        return nativeCompatPath(nativeObj, descriptor);
    }
}
