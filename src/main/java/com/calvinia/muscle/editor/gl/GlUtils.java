/*
 * Static OpenGL ES 2 helpers used by the filters: default shaders and quad data, program and
 * texture creation, bitmap upload, and reading pixels back into bitmaps. Shader text comes from
 * assets, and an empty text falls back to the copy shaders, so a missing asset still yields a
 * working program. Every GL call needs a current context on the calling thread. The public arrays
 * and buffers are shared by every user, so none may be changed in place.
 */
package com.calvinia.muscle.editor.gl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.util.AssetLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** Static OpenGL ES 2 helpers: programs, textures, quad coordinates, matrices and pixel read-back. */
public final class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * Copy shaders. A program built on this vertex shader expects the attributes position and
     * aTextureCoord and the uniforms vertexMatrix and textureMatrix, which transform positions and
     * texture coordinates.
     */
    public static final String DEFAULT_VERTEX_SHADER = "precision highp float;\n"
            + "attribute vec4 position;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform mat4 vertexMatrix;\n"
            + "uniform mat4 textureMatrix;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = vertexMatrix * position;\n"
            + "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;\n"
            + "}";
    public static final String DEFAULT_FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /**
     * Each alias below refers to this one array, so writing into any of them changes all of them.
     */
    public static final float[] IDENTITY_MATRIX = identity();
    public static final float[] identityMatrix = IDENTITY_MATRIX;
    public static final float[] defaultMatrix = IDENTITY_MATRIX;
    public static final float[] COPY_MATRIX = IDENTITY_MATRIX;
    public static final float[] TEXTURE_MATRIX = IDENTITY_MATRIX;
    /**
     * Vertex matrix flipping y: textures here hold their top row first (as uploaded from bitmaps), so a quad drawn
     * to the screen, for read-back, or from a SurfaceTexture frame is flipped to stay upright.
     */
    public static final float[] FLIP_MATRIX = flipY();
    public static final float[] DRAW_MATRIX = FLIP_MATRIX;
    public static final float[] EXTERNAL_MATRIX = FLIP_MATRIX;

    /** Full-screen quad as a triangle strip (x, y). */
    public static final float[] QUAD_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] VERTEX_COORDS = QUAD_VERTICES;
    public static final float[] vertexCoords = QUAD_VERTICES;
    /**
     * Texture coordinates in the same vertex order: (0,0) at the bottom-left vertex and (1,1) at
     * the top-right.
     */
    public static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    public static final float[] TEXTURE_COORDS = TEX_COORDS;
    public static final float[] DEFAULT_TEXCOORDS = TEX_COORDS;
    public static final float[] textureCoords = TEX_COORDS;
    public static final float[] texCoords = TEX_COORDS;
    /**
     * Same order with v reversed, flipping the sampled image vertically.
     */
    public static final float[] FLIPPED_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    public static final float[] flipTexCoords = FLIPPED_TEX_COORDS;
    /**
     * Quad with its top and bottom rows swapped, the vertex-side counterpart of the flipped
     * texture coordinates.
     */
    public static final float[] flipVertices = {-1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f};
    /** Two triangles over the quad vertices. */
    public static final short[] indices = {0, 1, 2, 1, 3, 2};

    /**
     * Shared direct buffers whose positions start at 0; a user that moves a position must reset it
     * before another draw reads the buffer.
     */
    public static final FloatBuffer vertexBuffer = createFloatBuffer(QUAD_VERTICES);
    public static final FloatBuffer VERTEX_BUFFER = vertexBuffer;
    public static final FloatBuffer defaultVertexBuffer = vertexBuffer;
    public static final FloatBuffer textureBuffer = createFloatBuffer(TEX_COORDS);
    public static final FloatBuffer TEXTURE_BUFFER = textureBuffer;
    public static final FloatBuffer texCoordBuffer = textureBuffer;
    public static final FloatBuffer defaultTextureCoordBuffer = textureBuffer;

    public static final GLTexture.SamplingParams defaultSampling = GLTexture.SamplingParams.LINEAR;

    private GlUtils() {
    }

    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Scaling y by −1 mirrors clip space top to bottom.
     */
    private static float[] flipY() {
        float[] m = identity();
        Matrix.scaleM(m, 0, 1f, -1f, 1f);
        return m;
    }

    public static FloatBuffer createFloatBuffer(float[] data) {
        // Direct native-order memory at four bytes per float, because GL reads client arrays from
        // native memory; the position is reset to 0 so reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    public static IntBuffer createIntBuffer(int[] data) {
        // Same direct native-order layout, four bytes per int.
        IntBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    // ---- shaders ----

    /** Text of an asset file, "" when it is missing. */
    public static String readAssetText(String path) {
        // A null result becomes "" so that createProgram's empty-source fallback applies.
        String text = AssetLoader.instance.getString(path);
        return text == null ? "" : text;
    }

    /** Shader source shipped as an (encrypted) asset under tmp/, named by its hash. */
    public static String loadShader(String name) {
        return readAssetText("tmp/" + name);
    }

    public static int loadShader(int type, String source) {
        // A failed compile is only logged; the shader id is still returned, and the failure
        // surfaces when the program is linked.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "shader compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Links a program; an empty source (shader asset missing) falls back to the plain texture-copy shader. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        // null, empty or whitespace-only text counts as missing.
        if (vertexSource == null || vertexSource.trim().isEmpty()) {
            vertexSource = DEFAULT_VERTEX_SHADER;
        }
        if (fragmentSource == null || fragmentSource.trim().isEmpty()) {
            fragmentSource = DEFAULT_FRAGMENT_SHADER;
        }
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Deleting after linking only flags the shaders; GL frees them together with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return program;
    }

    // ---- textures ----

    public static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        // Linear filtering without mipmaps, plus edge clamping, keeps non-power-of-two textures
        // complete in ES 2.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The new texture is left bound to target; callers that need it unbound must unbind it, as
        // createOesTexture does.
        return ids[0];
    }

    public static int createOesTexture() {
        int id = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return id;
    }

    public static int createExternalTexture() {
        return createOesTexture();
    }

    /** Uploads bitmap into texture (a new one when texture is -1 or 0); recycles bitmap when asked. */
    public static int loadTexture(Bitmap bitmap, int texture, boolean recycle) {
        // With nothing to upload, the given id comes back unchanged, which is −1 from the
        // one-argument forms.
        if (bitmap == null || bitmap.isRecycled()) {
            return texture;
        }
        // Any id of 0 or below, not only −1 and 0, gets a new texture.
        if (texture <= 0) {
            texture = createTexture(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        // Size and format come from the bitmap, so uploading into an existing id also resizes it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinding keeps later texture calls from acting on this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Recycling comes after the upload, once GL has the pixels.
        if (recycle) {
            bitmap.recycle();
        }
        return texture;
    }

    public static int loadTexture(Bitmap bitmap) {
        return loadTexture(bitmap, -1, false);
    }

    public static int createTexture(Bitmap bitmap) {
        return loadTexture(bitmap, -1, false);
    }

    public static int createTextureFromBitmap(Bitmap bitmap) {
        return loadTexture(bitmap, -1, false);
    }

    public static int loadBitmapTexture(Bitmap bitmap) {
        return loadTexture(bitmap, -1, false);
    }

    public static int loadBitmap(Bitmap bitmap) {
        return loadTexture(bitmap, -1, false);
    }

    public static int uploadBitmap(Bitmap bitmap) {
        return loadTexture(bitmap, -1, false);
    }

    public static int uploadBitmap(Bitmap bitmap, int texture, boolean recycle) {
        return loadTexture(bitmap, texture, recycle);
    }

    public static int drawBitmapToTexture(Bitmap bitmap, int texture, boolean recycle) {
        return loadTexture(bitmap, texture, recycle);
    }

    public static void deleteTexture(int texture) {
        // Ids of 0 or below, including the −1 no-texture marker, are ignored.
        if (texture > 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    public static void deleteTexture(Integer texture) {
        if (texture != null) {
            deleteTexture(texture.intValue());
        }
    }

    public static void releaseTexture(int texture) {
        deleteTexture(texture);
    }

    public static int maxTextureSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        // A query that leaves 0 falls back to 4096.
        return size[0] > 0 ? size[0] : 4096;
    }

    // ---- read-back from the bound framebuffer ----

    public static ByteBuffer readPixelBuffer(int x, int y, int width, int height) {
        // Four bytes per pixel as RGBA, so width × height × 4 must fit in an int. Rows arrive
        // bottom row first, because GL reads from the lower-left corner.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // Rewinds so the caller reads from the first pixel.
        buffer.rewind();
        return buffer;
    }

    public static ByteBuffer readPixels(int x, int y, int width, int height) {
        return readPixelBuffer(x, y, width, height);
    }

    /** Pixels of the bound framebuffer as a bitmap; flip turns GL's bottom-up rows upright. */
    public static Bitmap readBitmapRegion(int x, int y, int width, int height, boolean flip) {
        ByteBuffer buffer = readPixelBuffer(x, y, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // RGBA bytes match the in-memory byte order of ARGB_8888, so they copy straight in.
        bitmap.copyPixelsFromBuffer(buffer);
        if (!flip) {
            return bitmap;
        }
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postScale(1f, -1f);
        // Mirroring with scale (1, −1) puts the first row GL read, the bottom one, at the top.
        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
        // createBitmap can return its source unchanged, so the source is recycled only when a new
        // bitmap came back.
        if (flipped != bitmap) {
            bitmap.recycle();
        }
        return flipped;
    }

    public static Bitmap readBitmapRegion(int x, int y, int width, int height) {
        return readBitmapRegion(x, y, width, height, false);
    }

    public static Bitmap readBitmap(int x, int y, int width, int height, boolean flip) {
        return readBitmapRegion(x, y, width, height, flip);
    }

    public static Bitmap readBitmap(int x, int y, int width, int height) {
        return readBitmapRegion(x, y, width, height, false);
    }

    public static Bitmap readBitmap(int width, int height, boolean flip) {
        return readBitmapRegion(0, 0, width, height, flip);
    }

    public static Bitmap readPixels(int x, int y, int width, int height, boolean flip) {
        return readBitmapRegion(x, y, width, height, flip);
    }

    /** Pixels of a texture, read through a temporary framebuffer. */
    public static Bitmap readPixels(int texture, int x, int y, int width, int height, boolean flip) {
        int[] old = new int[1];
        int[] fbo = new int[1];
        // Saves the current framebuffer binding so it can be restored after the read.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, old, 0);
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        // Attaching the texture as colour attachment 0 makes glReadPixels read from it.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        Bitmap bitmap = readBitmapRegion(x, y, width, height, flip);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, old[0]);
        // The temporary framebuffer is deleted after the old one is rebound, so the call leaves
        // the binding as it found it.
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        return bitmap;
    }

    public static Bitmap readPixels(int texture, int x, int y, int width, int height) {
        return readPixels(texture, x, y, width, height, false);
    }

    public static Bitmap readBitmap(int texture, int x, int y, int width, int height) {
        return readPixels(texture, x, y, width, height, false);
    }

    /** ARGB colour of one pixel of the bound framebuffer. */
    public static int readPixel(int x, int y) {
        ByteBuffer buffer = readPixelBuffer(x, y, 1, 1);
        // Bytes come in the order R, G, B, A; & 0xff turns the signed bytes into 0..255.
        int r = buffer.get(0) & 0xff;
        int g = buffer.get(1) & 0xff;
        int b = buffer.get(2) & 0xff;
        int a = buffer.get(3) & 0xff;
        // Packed as ARGB: R 255, G 128, B 0, A 255 gives 0xFFFF8000.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int readPixelColor(int x, int y) {
        return readPixel(x, y);
    }

    // ---- layout ----

    public static RectF fitRect(int width, int height, float aspect, float epsilon) {
        // Both fitRect forms pass straight through to FloatUtils.
        return FloatUtils.fitAspect(width, height, aspect, epsilon);
    }

    public static Rect fitRect(int width, int height, float aspect) {
        return FloatUtils.fitRect(width, height, aspect);
    }
}
