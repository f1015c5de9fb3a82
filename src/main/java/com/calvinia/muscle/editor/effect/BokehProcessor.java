/*
 * Applies a depth-driven bokeh blur to a texture and returns a new full-size texture. process
 * first scales the image down through a gamma pass so its longer side is 500 pixels. It then runs
 * two kernels, each made of two blur passes that a complex filter merges with a weight pair. A
 * dual-gamma pass joins the two kernel results, and a final pass at the input size blends the blur
 * with the original and the depth texture. All passes share five framebuffers whose roles change
 * during the run, so the order of passes matters.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;
import com.calvinia.muscle.editor.gl.util.FrameBuffer;

public class BokehProcessor {

    private DualGammaFilter dualGammaFilter;
    private GammaFilter gammaFilter;
    private BokehFilterC bokehFilterC;
    private BokehFilterD bokehFilterD;
    private BokehFilter bokehFilter;
    private BokehFilterB bokehFilterB;
    private ComplexBokehFilterB complexBokehFilterB;
    private ComplexBokehFilter complexBokehFilter;
    private MultiTextureFilter multiTextureFilter;

    /**
     * Slots 0 and 1 are scratch targets inside each kernel and later hold the dual-gamma result.
     * Slot 2 holds the first kernel's result and then the final output. Slot 3 holds the second
     * kernel's result, and slot 4 the downscaled image.
     */
    private FrameBuffer[] frameBuffers;

    /**
     * The blur radius.
     */
    private float blurRadius;

    /**
     * Weights
     */
    private static final float[] complexWeights = {
            0.886528f, 5.268909f, 0.411259f, -0.548794f, 1.960518f, 1.558213f, 0.513282f, 4.56111f
    };

    /**
     * Shared by all six bokeh filters, which upload the whole array to their "total" shader
     * uniform on every draw.
     */
    public static final float[] kernelWeights = {
            0.98226106f,
            2.929948f, 4.818783f, 6.477208f, 8.118013f, 9.755857f, 11.392231f, 13.027635f, 14.662369f,
            16.296595f, 17.930456f, 19.564026f, 21.197382f, 22.830585f, 24.463627f, 26.096542f, 27.72934f,
            29.362108f, 30.994808f, 32.62742f, 34.26003f, 35.89254f, 37.52499f, 39.15745f, 40.7899f,
            42.422287f, 44.054653f, 45.687054f, 47.31941f, 48.951744f, 50.58402f, 52.21632f, 53.848583f,
            55.48089f, 57.113068f, 58.745365f, 60.377632f, 62.009884f, 63.64196f, 65.27433f, 66.906624f,
            68.53852f, 70.1708f, 71.80323f, 73.435425f, 75.06749f, 76.699615f, 78.33195f, 79.9638f,
            81.59591f, 83.2283f, 84.860565f, 86.49261f, 88.12478f, 89.756966f, 91.38901f, 93.02098f,
            94.653435f, 96.28554f, 97.91762f, 99.550064f, 101.18221f, 102.81406f, 104.44636f,
            106.07835f, 107.71098f, 109.3426f, 110.974724f, 112.606995f, 114.23917f, 115.87137f,
            117.50347f, 119.13592f, 120.767624f, 122.399666f, 124.03192f, 125.664185f, 127.2964f,
            128.92839f, 130.56007f, 132.19246f, 133.82483f, 135.45694f, 137.08833f, 138.7214f,
            140.35352f, 141.98517f, 143.61755f, 145.24992f, 146.88145f, 148.51524f, 150.14583f,
            151.77888f, 153.41008f, 155.04233f, 156.67392f, 158.3065f, 159.93939f, 161.57109f,
            163.20316f, 164.83592f, 166.46669f, 168.0988f, 169.73128f, 171.36293f, 172.99574f,
            174.62839f, 176.2595f, 177.8929f, 179.52444f, 181.15558f, 182.78911f, 184.41925f,
            186.05168f, 187.68251f, 189.31514f, 190.9469f, 192.57866f, 194.21045f, 195.84248f,
            197.47588f, 199.10727f, 200.73817f, 202.37321f, 204.00424f, 205.63573f, 207.2679f,
            208.89915f, 210.53145f, 212.16347f, 213.79507f, 215.42918f, 217.05988f, 218.6911f,
            220.32404f, 221.95462f, 223.5893f, 225.21962f, 226.85223f, 228.48407f, 230.11745f,
            231.74881f, 233.38045f, 235.01286f, 236.64322f, 238.27747f, 239.90987f, 241.54085f,
            243.17358f, 244.80553f, 246.43683f, 248.0679f, 249.7014f, 251.3342f, 252.9663f,
            254.5964f,
            256.2297f, 257.86066f, 259.4947f,
            261.12656f, 262.7582f, 264.39197f, 266.02457f, 267.65604f, 269.2862f, 270.91983f,
            272.5544f, 274.18463f, 275.8169f, 277.44925f, 279.0784f, 280.7133f, 282.34433f,
            283.9761f,
            285.6065f, 287.23987f, 288.8713f,
            290.50336f, 292.13654f, 293.76932f, 295.40063f, 297.03348f, 298.6621f, 300.29648f,
            301.92902f, 303.56314f, 305.1933f, 306.82565f, 308.45883f, 310.08984f, 311.7225f,
            313.35446f, 314.98798f, 316.6177f, 318.25146f, 319.8816f, 321.51566f, 323.14426f,
            324.77863f, 326.4117f
    };

    public BokehProcessor() {
        // The default radius used when setBlurRadius is never called. setBlurRadius clamps later
        // values to 1–20.
        blurRadius = 10f;

        // Each filter constructor compiles its program and queries uniform locations, so a
        // processor must be built on a thread with a current GL context.
        bokehFilterC = new BokehFilterC();
        bokehFilterD = new BokehFilterD();
        bokehFilter = new BokehFilter();
        bokehFilterB = new BokehFilterB();
        complexBokehFilterB = new ComplexBokehFilterB();
        complexBokehFilter = new ComplexBokehFilter();
        dualGammaFilter = new DualGammaFilter();

        //merge blur and ori image
        multiTextureFilter = new MultiTextureFilter();

        //dual gamma = 5.f
        dualGammaFilter.setGamma(5f);

        //downsampling gamma = 5.f
        gammaFilter = new GammaFilter();
        gammaFilter.setGamma(5f);

        // Only the objects are created here. Each buffer gets its size when bind is called, so one
        // slot can be used at different sizes.
        frameBuffers = new FrameBuffer[5];
        for (int i = 0; i < frameBuffers.length; i++) {
            frameBuffers[i] = new FrameBuffer();
        }
    }


    /**
     * 两次散景模糊后按权重合成，结果写入 frameBuffer 并返回其纹理。
     */
    private int blurWithFirstKernel(int texture, int texture2, int width, int height, float[] values, FrameBuffer frameBuffer) {
        // Writes frameBuffers[0] and [1] as scratch, so the frameBuffer argument must be neither
        // of them, or its result would be overwritten.
        frameBuffers[0].bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        bokehFilterC.setSize(width, height);
        bokehFilterC.setMaxRadius(blurRadius);
        bokehFilterC.draw(new int[]{texture, texture2});
        frameBuffers[0].unbind();
        // The texture id is read after unbind and used as an input to the merge below, so buffer 0
        // must not be drawn into again before that merge.
        int p1 = frameBuffers[0].getTextureId();

        frameBuffers[1].bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        bokehFilter.setSize(width, height);
        bokehFilter.setMaxRadius(blurRadius);
        bokehFilter.draw(new int[]{texture, texture2});
        frameBuffers[1].unbind();
        int p2 = frameBuffers[1].getTextureId();

        // No viewport or clear here: the viewport set for the previous pass has the same width and
        // height and still applies.
        frameBuffer.bind(width, height);
        complexBokehFilterB.setSize(width, height);
        complexBokehFilterB.setWeights(values);
        complexBokehFilterB.setMaxRadius(blurRadius);
        // Texture order maps to realTex, imagTex and depthTexture: BokehFilterC's output is the
        // real part, BokehFilter's the imaginary part, and values supplies the two weights.
        complexBokehFilterB.draw(new int[]{p1, p2, texture2});
        frameBuffer.unbind();
        return frameBuffer.getTextureId();
    }

    /**
     * 两次散景模糊后按权重合成，结果写入 frameBuffer 并返回其纹理。
     */
    private int blurWithSecondKernel(int texture, int texture2, int width, int height, float[] values, FrameBuffer frameBuffer) {
        // Same flow as blurWithFirstKernel, but uses the D and B passes and ComplexBokehFilter. It
        // also overwrites scratch buffers 0 and 1.
        frameBuffers[0].bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        bokehFilterD.setSize(width, height);
        bokehFilterD.setMaxRadius(blurRadius);
        bokehFilterD.draw(new int[]{texture, texture2});
        frameBuffers[0].unbind();
        int p1 = frameBuffers[0].getTextureId();

        frameBuffers[1].bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        bokehFilterB.setSize(width, height);
        bokehFilterB.setMaxRadius(blurRadius);
        bokehFilterB.draw(new int[]{texture, texture2});
        frameBuffers[1].unbind();
        int p2 = frameBuffers[1].getTextureId();

        frameBuffer.bind(width, height);
        complexBokehFilter.setSize(width, height);
        complexBokehFilter.setWeights(values);
        complexBokehFilter.setMaxRadius(blurRadius);
        // BokehFilterD's result goes to realTex and BokehFilterB's to imagTex, merged with the
        // given weight pair.
        complexBokehFilter.draw(new int[]{p1, p2, texture2});
        frameBuffer.unbind();
        return frameBuffer.getTextureId();
    }

    /**
     * Each member is null-checked before release, so calling this twice does nothing the second
     * time. After it, process must not run because the filters and buffers are null.
     */
    public void release() {
        if (dualGammaFilter != null) {
            dualGammaFilter.release();
            dualGammaFilter = null;
        }
        if (gammaFilter != null) {
            gammaFilter.release();
            gammaFilter = null;
        }
        if (bokehFilterC != null) {
            bokehFilterC.release();
            bokehFilterC = null;
        }
        if (bokehFilterD != null) {
            bokehFilterD.release();
            bokehFilterD = null;
        }
        if (bokehFilter != null) {
            bokehFilter.release();
            bokehFilter = null;
        }
        if (bokehFilterB != null) {
            bokehFilterB.release();
            bokehFilterB = null;
        }
        if (complexBokehFilterB != null) {
            complexBokehFilterB.release();
            complexBokehFilterB = null;
        }
        if (complexBokehFilter != null) {
            complexBokehFilter.release();
            complexBokehFilter = null;
        }
        if (multiTextureFilter != null) {
            multiTextureFilter.release();
            multiTextureFilter = null;
        }

        if (frameBuffers != null) {
            for (final FrameBuffer frameBuffer : frameBuffers) {
                frameBuffer.destroy();
            }
            frameBuffers = null;
        }
    }

    /**
     * The returned id belongs to frameBuffers[2], so the next call overwrites it. Callers that
     * keep the result must copy it first.
     */
    public int process(int texture, int texture2, int width, int height) {
        int w;
        int h;
        int maxValue = 500; //降采样后长边的尺寸
        // The longer side becomes 500 and the other keeps the aspect ratio, truncated. 4000x3000
        // gives 500x375, 1080x1920 gives 281x500, and a square goes to the else branch as 500x500.
        if (width > height) {
            w = maxValue;
            h = (int) (height * (float) maxValue / width);
        } else {
            w = (int) (width * (float) maxValue / height);
            h = maxValue;
        }

        // The gamma pass is drawn into a w x h target, so the full-size input is resampled to the
        // reduced size at this step.
        frameBuffers[4].bind(w, h);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        gammaFilter.draw(new int[]{texture});
        frameBuffers[4].unbind();
        int p3 = frameBuffers[4].getTextureId();

        // Weight indices 2 and 3 feed the first kernel's merge, and indices 6 and 7 the second
        // kernel's.
        float[] values2 = {complexWeights[2], complexWeights[3]};
        // The result lands in frameBuffers[2]. blurWithSecondKernel below only writes buffers 0, 1
        // and 3, so p1 stays intact until the dual-gamma pass reads it.
        int p1 = blurWithFirstKernel(p3, texture2, w, h, values2, frameBuffers[2]);

        float[] values = {complexWeights[6], complexWeights[7]};
        int texture3 = blurWithSecondKernel(p3, texture2, w, h, values, frameBuffers[3]);

        frameBuffers[0].bind(w, h);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Joins the two kernel results at reduced size in scratch buffer 0, which is free again
        // once both kernels are done.
        dualGammaFilter.draw(new int[]{p1, texture3});
        frameBuffers[0].unbind();
        int p2 = frameBuffers[0].getTextureId();

        // Buffer 2 is reused at the full input size. This is only possible because p1, its earlier
        // content, has already been consumed by the dual-gamma pass.
        frameBuffers[2].bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Unit order: reduced-size blur, original full-size texture, depth texture.
        multiTextureFilter.draw(new int[]{p2, texture, texture2});
        frameBuffers[2].unbind();
        return frameBuffers[2].getTextureId();
    }

    /**
     * Forwards the value to the six bokeh passes but not to the gamma or merge filters. Values
     * persist across process calls, and the null checks let this run after release.
     */
    public void setFocusDepth(float focusDepth) {
        if (bokehFilterC != null) {
            bokehFilterC.setFocusDepth(focusDepth);
        }
        if (bokehFilterD != null) {
            bokehFilterD.setFocusDepth(focusDepth);
        }
        if (bokehFilter != null) {
            bokehFilter.setFocusDepth(focusDepth);
        }
        if (bokehFilterB != null) {
            bokehFilterB.setFocusDepth(focusDepth);
        }
        if (complexBokehFilterB != null) {
            complexBokehFilterB.setFocusDepth(focusDepth);
        }
        if (complexBokehFilter != null) {
            complexBokehFilter.setFocusDepth(focusDepth);
        }
    }

    /**
     * 最小1，最大20
     */
    public void setBlurRadius(int blurRadius) {
        // Clamps to 1–20 and stores the result as a float: 0 becomes 1, 35 becomes 20, and 7 stays
        // 7. Each pass reads it as maxRadius during process.
        this.blurRadius = Math.min(Math.max(blurRadius, 1), 20);
    }
}
