/*
 * Helpers for OpenGL ES 2.0: a shared identity matrix, full-screen quad arrays, float-to-buffer
 * conversion and pixel readback. readTextureBitmap attaches a texture to a temporary framebuffer
 * and calls readBitmap, which fills a new bitmap through copyPixelsFromRead and readPixelsBuffer,
 * so every read path ends in one glReadPixels on the bound framebuffer.
 */
package app.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {
    public static final float[] IDENTITY_MATRIX = new float[16];
    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }
    /**
     * Corners in triangle-strip order (bottom-left, top-left, bottom-right, top-right), so
     * GL_TRIANGLE_STRIP covers clip space -1..1 with two triangles; QUAD_TEXCOORDS lists the
     * matching 0..1 corners.
     */
    public static final float[] QUAD_VERTICES = {
            -1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, -1.0f,
            1.0f, 1.0f
    };
    public static final float[] QUAD_TEXCOORDS = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    };
    static {
        toFloatBuffer(QUAD_VERTICES);
        toFloatBuffer(QUAD_TEXCOORDS);
    }


    public static FloatBuffer toFloatBuffer(float[] data) {
        // Four bytes per float in native byte order, as GL needs for client arrays; position is
        // reset to 0 after put so readers start at the first value.
        return (FloatBuffer) ((Buffer) ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(data)).position(0);
    }


    public static ByteBuffer readPixelsBuffer(int x, int y, int width, int height) {
        // RGBA unsigned bytes take four bytes a pixel, so a 100x50 region needs 20000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        return buffer;
    }

    public static Bitmap readTextureBitmap(int texture, int x, int y, int width, int height) {
        int[] oldFboId = new int[1];
        int[] newFboId = new int[1];
        GLES20.glGenFramebuffers(1, newFboId, 0);
        // The previous binding is saved so it can be restored after the read and the caller's
        // render target stays bound.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFboId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, newFboId[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);

        Bitmap bitmap = readBitmap(x, y, width, height);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFboId[0]);
        GLES20.glDeleteFramebuffers(1, newFboId, 0);
        return bitmap;
    }

    public static Bitmap readBitmap(int x, int y, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        copyPixelsFromRead(bitmap, x, y, width, height);
        return bitmap;
    }

    public static void copyPixelsFromRead(Bitmap bitmap, int x, int y, int width, int height) {
        ByteBuffer buffer = readPixelsBuffer(x, y, width, height);
        // The bytes are copied raw in glReadPixels row order, so the bitmap's first row is the
        // bottom row of the read region.
        bitmap.copyPixelsFromBuffer(buffer);
    }
}
