/*
 * Applies per-face retouching and then whole-image effects to a GL texture, for the round chosen
 * by roundId. process first runs applyPersonBeauty for every face except the one at targetIndex
 * and keeps that intermediate in lastResult, so it can be reused while the target and size stay
 * the same. It then applies the selected face on top, and applyGlobalEffects adds skin,
 * background-blur and colour passes driven by intensities averaged over all faces. Face meshes,
 * eye masks, eye rectangles and face textures are cached by face index and dropped by setRoundId,
 * onSizeChanged and release. Textures pass from step to step in retain/release pairs, and each
 * step releases the texture it consumed.
 */
package com.calvinia.muscle.editor.sticker.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;

import com.calvinia.muscle.editor.bean.AcneInfo;
import com.calvinia.muscle.editor.bean.MoleInfoBean;
import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.agreement.AccessChecker;
import com.calvinia.muscle.editor.bezier.FaceMeshHelper;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.gl.effect.face.filter.AcneRenderer;
import com.calvinia.muscle.editor.gl.effect.face.filter.BackgroundBlurRenderer;
import com.calvinia.muscle.editor.effect.face.ColorGradeRenderer;
import com.calvinia.muscle.editor.effect.face.EyeBagFilter;
import com.calvinia.muscle.editor.effect.face.EyeBrightenFilter;
import com.calvinia.muscle.editor.effect.face.FaceMaskRenderer;
import com.calvinia.muscle.editor.effect.face.FaceWarpRenderer;
import com.calvinia.muscle.editor.effect.face.HighlightMatteFilter;
import com.calvinia.muscle.editor.effect.face.LipsBrightenFilter;
import com.calvinia.muscle.editor.gl.effect.face.filter.MaskBlendRenderer;
import com.calvinia.muscle.editor.effect.face.NasolabialFilter;
import com.calvinia.muscle.editor.effect.face.SkinSmoothRenderer;
import com.calvinia.muscle.editor.effect.face.SkinSmoothRenderer2;
import com.calvinia.muscle.editor.effect.face.TeethWhitenRenderer;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.image.RoundBeautyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gl.effect.blend.BlendRenderer;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.util.BitmapUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * onInit must run before process, because it creates every sub-renderer and fetches renderPipeline
 * from pipelineContext; setRoundId schedules onInit through queueTaskFirst ahead of storing the
 * new round.
 */
public class BeautyRenderer extends WarpFilterBase {

    /**
     * Used at the end of applyPersonBeauty to combine the untouched input with the processed
     * texture into a fresh pooled texture.
     */
    private BlendRenderer blendRenderer;
    /**
     * Meshes from FaceMeshHelper.buildMesh, keyed by face index and built from the width and
     * height in use at the time, so onSizeChanged and setRoundId clear them to force a rebuild.
     */
    private final Map<Integer, FaceMeshHelper.MeshData> personBeautyCache = new HashMap<>(10);
    /**
     * Per-face copies of the base mesh, made once by FaceMeshHelper.copyMesh and handed to
     * skinSmoothRenderer2 together with the base mesh.
     */
    private final Map<Integer, FaceMeshHelper.MeshData> skinTextureCache = new HashMap<>(10);
    /**
     * Maps roundId to (face index to GL texture id) for decoded face images; releasePersonTextures
     * deletes every id and empties the map.
     */
    private final Map<Integer, Map<Integer, Integer>> personTextureCache = new HashMap<>();

    /**
     * GL texture ids of the soft eye masks, keyed by face index; an id of 0 counts as not built,
     * and clearCaches deletes the textures.
     */
    private ConcurrentHashMap<Integer, Integer> leftEyeMaskCache = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Integer> rightEyeMaskCache = new ConcurrentHashMap<>();
    /**
     * Eye bounding boxes in pixels, grown by 16 px on each side; an empty cached rectangle is
     * recomputed on the next lookup.
     */
    private ConcurrentHashMap<Integer, RectF> leftEyeRectCache = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, RectF> rightEyeRectCache = new ConcurrentHashMap<>();
    /**
     * Mean distance in pixels from an eye's centre landmark to its contour points; a NaN entry is
     * recomputed, and the value sets how strongly the eye mask is eroded and blurred.
     */
    private ConcurrentHashMap<Integer, Float> leftEyeScaleCache = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Float> rightEyeScaleCache = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by setMoleInfos; when a face has an entry, its mask texture is merged
     * into the acne mask, and the even-tone step is fed a cleared black texture instead of the
     * face image.
     */
    private ConcurrentHashMap<Integer, MoleInfoBean> moleInfos = new ConcurrentHashMap<>();

    /**
     * Indices into the 560-float (x, y) landmark array filled by copyPersonLandmarks; they trace
     * the outer outline of the left eye, which sets its bounding box and clips its mask.
     */
    private final int[] leftEyeContour = new int[]{
            240, 241, 242, 243, 244, 245, 245, 247, 248,
            249, 250, 251, 252, 253, 254, 255, 256, 257, 258
    };
    /**
     * Left-eye inner outline; its filled path is intersected with leftEyeContour, so the mask only
     * covers pixels inside both outlines.
     */
    private final int[] leftEyeInnerContour = new int[]{
            132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
            143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153
    };
    /**
     * Right-eye counterpart of leftEyeContour, read by getRightEyeRect and getRightEyeMaskTexture.
     */
    private final int[] rightEyeContour = new int[]{
            260, 261, 262, 263, 264, 265, 265, 267, 268,
            269, 270, 271, 272, 273, 274, 275, 276, 277, 278
    };
    /**
     * Right-eye inner outline, intersected with rightEyeContour when the right-eye mask is drawn.
     */
    private final int[] rightEyeInnerContour = new int[]{
            154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164,
            165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175
    };

    private SkinSmoothRenderer2 skinSmoothRenderer2;
    private HighlightMatteFilter highlightMatteFilter;
    private AcneRenderer acneRenderer;
    private FaceMaskRenderer faceMaskRenderer;
    private TeethWhitenRenderer teethWhitenRenderer;
    private EyeBagFilter eyeBagFilter;
    private NasolabialFilter nasolabialFilter;
    private LipsBrightenFilter lipsBrightenFilter;
    private EyeBrightenFilter eyeBrightenFilter;

    /**
     * Holds the target index together with the texture that has every other face applied; it keeps
     * its own reference, which is released when it is replaced or cleared.
     */
    private Pair<Integer, GLTexture> lastResult;
    /**
     * The face applied last, on top of the cached pass; applyBeautyToAll skips this face, so
     * changing it makes lastResult stale.
     */
    private int targetIndex = 0;
    /**
     * A negative value means no round is set, and process then passes its input through with one
     * extra reference.
     */
    private int roundId = -1;
    /**
     * While cacheValid is true and cachedResult exists, process returns cachedResult with an extra
     * reference and renders nothing.
     */
    private GLTexture cachedResult;
    private boolean cacheValid;
    /**
     * When set, process stores the fresh output in cachedResult (the field owns that reference)
     * and returns the input instead.
     */
    private boolean bypassCache;
    /**
     * Shared drawing helper, passed to the acne renderer and used by prepareSegmentation to draw
     * the decoded mask into the offscreen frame.
     */
    private BodyShaper bodyShaper;
    /**
     * Holds the current face's mesh vertices, uvs and indices and is given to each filter as its
     * callback or listener, so it must be filled before any effect for that face runs.
     */
    private FaceWarpParams faceWarpParams;
    /**
     * Texture pool from pipelineContext, fetched again on every onInit; effects allocate and
     * recycle their intermediates through it.
     */
    private RenderPipeline renderPipeline;
    private SkinSmoothRenderer skinSmoothRenderer;
    private BackgroundBlurRenderer backgroundBlurRenderer;
    private ColorGradeRenderer colorGradeRenderer;
    private FaceWarpRenderer faceWarpRenderer;
    private MaskBlendRenderer maskBlendRenderer;
    /**
     * Offscreen frame holding the person-segmentation mask for background blur; it is built lazily
     * once per round and released on round change or release.
     */
    private GlOffscreenFrame segmentationRenderer;

    public BeautyRenderer(PipelineContext context) {
        super(context);
    }


    /**
     * Looks up the padded pixel box of the right eye, computing it on first use; inset(-16, -16)
     * enlarges each side by 16 px, so a 40x20 box becomes 72x52, leaving room for the mask's
     * erosion and blur.
     */
    private RectF getRightEyeRect(int curIndex, float[] lmLbs, RectF rect, Size size) {
        RectF eyesRect = rightEyeRectCache.get(curIndex);
        if (eyesRect == null || eyesRect.isEmpty()) {
            eyesRect = computeBoundingRect(lmLbs, rightEyeContour, rect, size);
            eyesRect.inset(-16, -16);
            rightEyeRectCache.put(curIndex, eyesRect);
        }
        return rightEyeRectCache.get(curIndex);
    }

    /**
     * Averages the distances from centre landmark 279 to contour points 260..278 (19 points, hence
     * the divide by 19); if every point lies 25 px away, the scale is 25.
     */
    private Float getRightEyeScale(int curIndex, float[] lmLbs, RectF rect, Size size) {
        Float scale = rightEyeScaleCache.get(curIndex);
        if (scale == null || scale.isNaN()) {
            float sum = 0;
            PointF center = landmarkToPixel(lmLbs, 279, rect, size);
            for (int i = 260; i <= 278; i++) {
                final PointF point = landmarkToPixel(lmLbs, i, rect, size);
                sum += PointMath.distance(center, point);
            }
            scale = sum / 19f;
            rightEyeScaleCache.put(curIndex, scale);
        }
        return rightEyeScaleCache.get(curIndex);
    }

    /**
     * Builds or reuses the right eye's soft mask texture: the filled eye shape is drawn white on
     * black in an eye-sized bitmap, eroded and blurred with OpenCV, then uploaded; returns null
     * when the rectangle or scale is missing.
     */
    private Integer getRightEyeMaskTexture(int curIndex, float[] lmLbs, RectF faceRect, Size rect) {
        Integer eyeMaskTexture = rightEyeMaskCache.get(curIndex);
        if (eyeMaskTexture == null || eyeMaskTexture == 0) {
            RectF eyeRect = getRightEyeRect(curIndex, lmLbs, faceRect, rect);
            Float scale = getRightEyeScale(curIndex, lmLbs, faceRect, rect);
            if (eyeRect == null || scale == null) {
                return null;
            }
            // The bitmap matches the padded eye box (fractions truncated), and the path
            // coordinates are shifted by the box's top-left, so the mask is in eye-local pixels.
            Bitmap newBitmap = Bitmap.createBitmap((int) eyeRect.width(), (int) eyeRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.BLACK);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            //绘制
            Path contourPath00 = buildContourPath(lmLbs, faceRect, rightEyeInnerContour, eyeRect, rect);
            Path contourPath03 = buildContourPath(lmLbs, faceRect, rightEyeContour, eyeRect, rect);
            // INTERSECT keeps only the area inside both the inner and outer outlines, and that
            // area is what is filled white.
            contourPath00.op(contourPath03, Path.Op.INTERSECT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(contourPath00, paint);
            Mat mat = new Mat();
            // Converts the bitmap into an OpenCV Mat so erode and GaussianBlur can run on it; the
            // result is converted back into a new bitmap below.
            Utils.bitmapToMat(newBitmap, mat, true);
            Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3, 3));
            // The erosion count scales with eye size: a scale of 25 gives round(3.0) = 3 passes of
            // a 3x3 kernel, shrinking the white area by about 3 px per edge; a scale below about
            // 4.17 gives 0, so neither erosion nor blur changes the mask.
            int eyeScaleSize = (int) Math.round(scale * 0.12);
            Imgproc.erode(mat, mat, element, new Point(-1, -1), eyeScaleSize);

            // GaussianBlur needs an odd kernel, hence 2n+1; with n = 3 the kernel is 7x7 with
            // sigma 1, which softens the eroded edge.
            Imgproc.GaussianBlur(mat, mat, new org.opencv.core.Size(eyeScaleSize * 2 + 1, eyeScaleSize * 2 + 1), eyeScaleSize / 3f);

            Bitmap result = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, result);

            BitmapUtils.recycleBitmap(newBitmap);
            // Both bitmaps are recycled once the texture exists; the id is cached, so later frames
            // reuse the mask until clearCaches deletes it.
            int newTxId = GlUtils.createTexture(result);
            BitmapUtils.recycleBitmap(result);
            rightEyeMaskCache.put(curIndex, newTxId);
        }
        return rightEyeMaskCache.get(curIndex);
    }

    /**
     * Compares the distance between landmarks 72 and 73, times 6, with the distance between
     * landmarks 104 and 105, all in face-rect coordinates; for example 0.02 * 6 / 0.5 = 0.24
     * exceeds 0.1, so the left eye is brightened.
     */
    private boolean isLeftBrowRaised(float[] landmarks, RectF rect) {
        PointF pA = landmarkToNormalized(landmarks, 72, rect);
        PointF pB = landmarkToNormalized(landmarks, 73, rect);
        float distEyebrow = (float) Math.sqrt(Math.pow((pA.x - pB.x), 2) +
                Math.pow((pA.y - pB.y), 2));
        PointF pC = landmarkToNormalized(landmarks, 104, rect);
        PointF pD = landmarkToNormalized(landmarks, 105, rect);
        float distEye = (float) Math.sqrt(Math.pow((pC.x - pD.x), 2) +
                Math.pow((pC.y - pD.y), 2));
        float normDistRight = distEyebrow * 6 / distEye;
        return normDistRight > 0.1;
    }


    /**
     * Same ratio as isLeftBrowRaised, but with landmarks 75 and 76 on top and the same 104/105
     * distance underneath; true enables the right-eye brightening pass.
     */
    private boolean isRightBrowRaised(float[] landmarks, RectF rect) {
        PointF pA = landmarkToNormalized(landmarks, 75, rect);
        PointF pB = landmarkToNormalized(landmarks, 76, rect);
        float distEyebrow = (float) Math.sqrt(Math.pow((pA.x - pB.x), 2) +
                Math.pow((pA.y - pB.y), 2));
        PointF pC = landmarkToNormalized(landmarks, 104, rect);
        PointF pD = landmarkToNormalized(landmarks, 105, rect);
        float distEye = (float) Math.sqrt(Math.pow((pC.x - pD.x), 2) +
                Math.pow((pC.y - pD.y), 2));
        float normDistRight = distEyebrow * 6 / distEye;
        return normDistRight > 0.1;
    }

    /**
     * Returns early when the index is unchanged; otherwise the field is written inside a task
     * given to queueTask instead of directly, and applyBeautyToAll then rebuilds lastResult
     * because its stored index no longer matches.
     */
    public void setTargetIndex(int targetIndex) {
        if (this.targetIndex == targetIndex) return;
        queueTask(() -> BeautyRenderer.this.targetIndex = targetIndex);
    }

    /**
     * Inside one task ahead of other queued work, this makes sure the renderers exist, drops
     * lastResult, the mesh and eye caches and the segmentation frame, then stores the new id;
     * personTextureCache is keyed by round and is left in place.
     */
    public void setRoundId(int roundId) {
        queueTaskFirst(() -> {
            onInit();
            if (lastResult != null) {
                lastResult.second.release();
                lastResult = null;
            }
            clearPersonCaches();
            clearCaches();
            if (segmentationRenderer != null) {
                segmentationRenderer.release();
                segmentationRenderer = null;
            }
            BeautyRenderer.this.roundId = roundId;
        });
    }

    /**
     * Stores the caller's map itself; release later clears that same map.
     */
    public void setMoleInfos(ConcurrentHashMap<Integer, MoleInfoBean> moleInfos) {
        this.moleInfos = moleInfos;
    }

    /**
     * Returns a texture the caller owns one reference to: either the input with an extra
     * reference, the cached result, or a newly rendered chain of other faces, then the target
     * face, then global effects.
     */
    @Override
    public GLTexture process(GLTexture input, int width, int height) {
        if (roundId < 0) {
            input.retain();
            return input;
        }
        RoundBeautyInfo roundBeautyInfo = RoundPool.getInstance().getRoundBeautyInfo(roundId);
        // An unknown round or a round with no persons passes the input through unchanged; this
        // also keeps applyGlobalEffects from dividing by a count of zero.
        if (roundBeautyInfo == null || roundBeautyInfo.personInfos.isEmpty()) {
            input.retain();
            return input;
        }
        List<RoundBeautyInfo.PersonBeauty> personInfos = roundBeautyInfo.getPersonInfos();
        if (cacheValid && cachedResult != null) {
            cachedResult.retain();
            return cachedResult;
        }
        // A stale cachedResult is released before rendering, so the field never holds two
        // references.
        if (cachedResult != null) {
            cachedResult.release();
            cachedResult = null;
        }

        GLTexture outputTex = applyBeautyToAll(input, width, height, roundBeautyInfo);
        float[] lmsLbs = FaceInfoCache.getInstance().getLandmarks(roundBeautyInfo.roundId);
        // Applies the selected face last, on top of the shared pass; every PersonBeauty whose
        // targetIndex matches is applied in list order.
        if (lmsLbs != null && lmsLbs.length > 0) {
            // 最后处理当前选中的人物
            for (RoundBeautyInfo.PersonBeauty personInfo : personInfos) {
                if (targetIndex == personInfo.targetIndex) {
                    GLTexture nextTex = applyPersonBeauty(outputTex, width, height, roundBeautyInfo, personInfo, lmsLbs);
                    // After each step the previous texture is released, so only the newest
                    // intermediate stays referenced.
                    outputTex.release();
                    outputTex = nextTex;
                }
            }
        }
        // applyGlobalEffects takes its own reference on its input, so texSrc is released here once
        // that call returns.
        GLTexture texSrc = outputTex;
        outputTex = applyGlobalEffects(texSrc, width, height, personInfos);
        texSrc.release();
        // With bypassCache set, the rendered texture's reference passes to cachedResult and the
        // caller receives the input with an extra reference.
        if (bypassCache) {
            cachedResult = outputTex;
            input.retain();
            return input;
        }
        return outputTex;
    }

    /**
     * Applies every face except the target in list order and returns the result with one reference
     * for the caller; when the target and size match, the stored lastResult is reused.
     */
    private GLTexture applyBeautyToAll(GLTexture input, int width, int height, RoundBeautyInfo roundBeautyInfo) {
        float[] lmsLbs = FaceInfoCache.getInstance().getLandmarks(roundBeautyInfo.roundId);
        // Missing or empty landmarks, or a first element below 2, leave the image untouched and
        // return the input with an extra reference.
        if (lmsLbs == null || lmsLbs.length <= 0 || lmsLbs[0] < 2) {
            input.retain();
            return input;
        }

        // The cache only counts if the target index and the width and height all match; a size
        // change alone forces a new pass.
        if (lastResult != null && lastResult.first == targetIndex) {
            GLTexture cachedTex = lastResult.second;
            if (cachedTex.getWidth() == width && cachedTex.getHeight() == height) {
                cachedTex.retain();
                return cachedTex;
            }
        }

        // Any unusable lastResult is released before a new pass is built.
        if (lastResult != null) {
            lastResult.second.release();
            lastResult = null;
        }

        GLTexture currentTex = input;
        // The extra reference lets the loop release currentTex on its first step without dropping
        // the caller's reference to input.
        currentTex.retain();
        for (RoundBeautyInfo.PersonBeauty personInfo : roundBeautyInfo.personInfos) {
            if (targetIndex == personInfo.targetIndex) continue;
            GLTexture nextTex = applyPersonBeauty(currentTex, width, height, roundBeautyInfo, personInfo, lmsLbs);
            currentTex.release();
            currentTex = nextTex;
        }
        // If no face changed the texture, nothing is cached; otherwise a second reference is taken
        // so the cache and the returned value each hold one.
        if (!currentTex.equals(input)) {
            Integer targetIndex = BeautyRenderer.this.targetIndex;
            currentTex.retain();
            lastResult = new Pair<>(targetIndex, currentTex);
        }
        return currentTex;
    }

    /**
     * 应用带网格的美颜效果（局部形变效果）
     */
    private GLTexture applyPersonBeauty(GLTexture input, int width, int height,
                                        RoundBeautyInfo roundBeautyInfo,
                                        RoundBeautyInfo.PersonBeauty personInfo,
                                        float[] lmsLbs) {
        // currentTex begins as the input and is replaced after each enabled effect, with the
        // consumed texture released each time.
        GLTexture currentTex = input;
        // 准备数据
        int lmsCount = 212;

        // 一次性准备当前人脸数据
        float[] curLms = new float[lmsCount];
        // extractFaceData fills the 212 landmark floats and the four rect values for this face; if
        // it fails, the input comes back with an extra reference.
        float[] curRect = new float[4];

        if (!extractFaceData(lmsLbs, personInfo.targetIndex, curLms, curRect)) {
            input.retain();
            return input;
        }
        RectF faceRect = new RectF(curRect[0], curRect[1], curRect[2], curRect[3]);
        // Lowers the top edge by 12% of the face height, capped at 1: top 0.2 and height 0.5 give
        // 0.2 + 0.06 = 0.26.
        float subTop = Math.abs(faceRect.height()) * 0.12f;
        faceRect.top = Math.min(faceRect.top + subTop, 1);
        // Widens the region by 25% of the face width on each side and places its y edges 40% of
        // the height in from top and bottom, clamped to [-1, 1]; left -0.3 with width 0.4 becomes
        // -0.4.
        PointF faceLeft = new PointF(Math.max(-1, faceRect.left - Math.abs(faceRect.width()) * 0.25f), Math.min(+1, faceRect.top + Math.abs(faceRect.height()) * 0.4f));
        PointF faceRight = new PointF(Math.min(1, faceRect.right + Math.abs(faceRect.width()) * 0.25f), Math.max(-1, faceRect.bottom - Math.abs(faceRect.height()) * 0.4f));
        //矫正边界
        faceLeft.x = (((int) (width * 0.5f * faceLeft.x)) * 2f) / width;
        // Together with the x line before it, these snap each corner to whole pixels: width 1080
        // and x 0.3003 give int(162.16) = 162, so 162 * 2 / 1080 = 0.3.
        faceLeft.y = (((int) (height * 0.5f * faceLeft.y)) * 2f) / height;
        faceRight.x = (((int) (width * 0.5f * faceRight.x)) * 2f) / width;
        faceRight.y = (((int) (height * 0.5f * faceRight.y)) * 2f) / height;
        // Lists the four corners of the region, ordered (left, yL), (right, yL), (left, yR),
        // (right, yR), in -1..1 coordinates, and every filter below receives this array.
        float[] centerXY = new float[8];
        centerXY[0] = faceLeft.x;
        centerXY[1] = faceLeft.y;
        centerXY[2] = faceRight.x;
        centerXY[3] = faceLeft.y;
        centerXY[4] = faceLeft.x;
        centerXY[5] = faceRight.y;
        centerXY[6] = faceRight.x;
        centerXY[7] = faceRight.y;
        // Maps each coordinate from -1..1 to 0..1 texture space, so -0.4 becomes 0.3 and 0.4
        // becomes 0.7.
        float[] centerUV = new float[8];
        for (int i = 0; i < centerUV.length; i++) {
            //-1 to 1
            centerUV[i] = (centerXY[i] + 1) / 2;
        }
        // 获取基础网格对象
        FaceMeshHelper.MeshData meshData = personBeautyCache.get(personInfo.targetIndex);
        // The mesh is built once per face index and reused on later frames until a size or round
        // change clears personBeautyCache.
        if (meshData == null) {
            // 构建新网格
            meshData = FaceMeshHelper.buildMesh(curLms, curRect, width, height);
            personBeautyCache.put(personInfo.targetIndex, meshData);
        }
        // 先配置形变参数
        faceWarpParams.setVertices(meshData.vertices);
        // The shared params are filled with this face's mesh before any effect, because each
        // filter is handed faceWarpParams and would otherwise see the previous face's mesh.
        faceWarpParams.setUvs(meshData.uvs);
        faceWarpParams.setIndices(meshData.indices);
        // 依次应用各个效果（每次都从 currentTex 应用，然后更新 currentTex）
        input.retain();
        // 0. 牙齿美白
        if (personInfo.teethIntensity > 0 && teethWhitenRenderer.hasVisibleTeeth(curRect, curLms)) {
            // Teeth whitening runs only when hasVisibleTeeth accepts this face's rect and
            // landmarks; the intensity sent is 90% of the stored value.
            teethWhitenRenderer.updateMatrix(centerXY, centerUV);
            teethWhitenRenderer.setCallback(faceWarpParams);
            teethWhitenRenderer.setRenderTarget(renderPipeline);
            GLTexture resultTex = teethWhitenRenderer.applyTeethWhiten(currentTex, width, height, personInfo.teethIntensity * 0.9f);
            currentTex.release();
            currentTex = resultTex;
        }
        // 1. 眼袋遮瑕
        if (personInfo.eyebagIntensity > 0) {
            eyeBagFilter.setMatrices(centerXY, centerUV);
            eyeBagFilter.setListener(faceWarpParams);
            eyeBagFilter.setTexturePool(renderPipeline);
            //中心
            float w = Math.abs(faceRect.width()) * 0.5f;
            // The filter receives half the face rect's absolute width and height as its
            // two-element faceCenter argument, together with the 212 landmarks.
            float h = Math.abs(faceRect.height()) * 0.5f;
            float[] faceCenter = new float[]{w, h};
            GLTexture resultTex = eyeBagFilter.applyEyeBags(
                    currentTex, width, height, personInfo.eyebagIntensity, curLms, faceCenter);
            currentTex.release();
            currentTex = resultTex;
        }

        // 2. 法令纹去除
        if (personInfo.nasolabialIntensity > 0) {
            nasolabialFilter.setMatrices(centerXY, centerUV);
            nasolabialFilter.setListener(faceWarpParams);
            nasolabialFilter.setTexturePool(renderPipeline);
            GLTexture resultTex = nasolabialFilter.applyNasolabial(
                    currentTex, width, height, personInfo.nasolabialIntensity);
            currentTex.release();
            currentTex = resultTex;
        }

        // 3. 去除痘痘
        if (personInfo.acneIntensity > 0) {
            acneRenderer.setMatrices(centerXY, centerUV);
            acneRenderer.setCallback(faceWarpParams);
            acneRenderer.setBodyShaper(bodyShaper);
            acneRenderer.setTexturePool(renderPipeline);
            acneRenderer.setScale(meshData.scaleX, meshData.scaleY);
            // Renders this face's acne mask from the current texture and returns a GL texture id,
            // which the applyAcne calls below consume.
            int maskTxId = acneRenderer.renderAcneMask(personInfo.targetIndex, currentTex.getTextureId(), width, height, meshData.scaleX, meshData.scaleY, centerXY, centerUV);
            //为合并做准备
            GLTexture result = null;
            // When the face has mole data, its mask and the acne mask are combined into a pooled
            // texture, which is recycled right after applyAcne has used it.
            if (moleInfos.containsKey(personInfo.targetIndex)) {
                MoleInfoBean moleInfoBean = moleInfos.get(personInfo.targetIndex);
                GLTexture textureBuffer = renderPipeline.createTexture(width, height);
                renderPipeline.bindTarget(textureBuffer);
                maskBlendRenderer.applyMask(maskTxId, moleInfoBean.getMaskTexture().getTextureId());
                renderPipeline.unbindFramebuffer();

                result = acneRenderer.applyAcne(currentTex, textureBuffer.getTextureId(),
                        width, height, personInfo.acneIntensity);
                renderPipeline.recycleTexture(textureBuffer);
            } else {
                result = acneRenderer.applyAcne(currentTex, maskTxId,
                        width, height, personInfo.acneIntensity);
            }
            currentTex.release();
            currentTex = result;
        }

        // 5. 肤色均匀（使用独立的 faceWarpRenderer，每次都设置回调）
        if (personInfo.evenIntensity > 0) {
            // Fetches the cached face-image texture and the face rect from the acne data; without
            // acne data the rect falls back to (0, 1, 1, 0).
            int faceTxId = getPersonTexture(roundBeautyInfo.roundId, personInfo.targetIndex);
            RectF faceRect2 = getFaceRect(roundBeautyInfo.roundId, personInfo.targetIndex);
            faceWarpRenderer.onLandmarks(centerXY, centerUV);
            faceWarpRenderer.setFaceRect(faceRect2);
            faceWarpRenderer.setListener(faceWarpParams);
            faceWarpRenderer.setTexturePool(renderPipeline);
            GLTexture result = null;
            // With mole data, a pooled texture cleared to opaque black replaces the face image as
            // the second input, then goes back to the pool.
            if (moleInfos.containsKey(personInfo.targetIndex)) {
                GLTexture textureBuffer = renderPipeline.createTexture(width, height);
                renderPipeline.bindTarget(textureBuffer);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                renderPipeline.unbindFramebuffer();

                result = faceWarpRenderer.applyFaceEffect(currentTex, textureBuffer.getTextureId(),
                        width, height, personInfo.evenIntensity);
                renderPipeline.recycleTexture(textureBuffer);
            } else {
                result = faceWarpRenderer.applyFaceEffect(currentTex, faceTxId,
                        width, height, personInfo.evenIntensity);
            }
            currentTex.release();
            currentTex = result;
        }

        // 6. 莹润唇部
        if (personInfo.lipsBrightenIntensity > 0) {
            lipsBrightenFilter.setMatrices(centerXY, centerUV);
            lipsBrightenFilter.setListener(faceWarpParams);
            lipsBrightenFilter.setTexturePool(renderPipeline);
            GLTexture resultTex = lipsBrightenFilter.applyLipsBrighten(
                    currentTex, width, height, personInfo.lipsBrightenIntensity);
            currentTex.release();
            currentTex = resultTex;
        }

        // 7. 亮眼
        if (personInfo.eyesBrightenIntensity > 0) {
            eyeBrightenFilter.setMatrices(centerXY, centerUV);
            eyeBrightenFilter.setTexturePool(renderPipeline);

            // Eye brightening uses the per-person blocks from getFaceRects, not the 212-float
            // landmarks; a null array or a first element of 0 or below skips the step.
            float[] allLms = FaceInfoCache.getInstance().getFaceRects(roundBeautyInfo.roundId);
            float[] lms2 = new float[560];
            float[] rect2 = new float[4];
            Size size = new Size(width, height);
            boolean hasFace = allLms != null && allLms[0] > 0;
            if (hasFace && copyPersonLandmarks(allLms, personInfo.targetIndex, lms2, rect2)) {
                // Clamps the rect to 0..1 before it is used to place eye landmarks in pixels.
                RectF faceRect2 = clampRect(rect2);
                Integer leftEyeMaskTx = getLeftEyeMaskTexture(personInfo.targetIndex, lms2, faceRect2, size);
                Integer rightEyeMaskTx = getRightEyeMaskTexture(personInfo.targetIndex, lms2, faceRect2, size);
                // Both eye masks must exist and differ from -1; each eye is then brightened only
                // when its own ratio check passes.
                if (leftEyeMaskTx != null && leftEyeMaskTx != -1 && rightEyeMaskTx != null && rightEyeMaskTx != -1) {
                    if (isLeftBrowRaised(lms2, faceRect2)) {
                        eyeBrightenFilter.setTexturePool(renderPipeline);
                        // The filter receives this eye's padded pixel box, and the next pass
                        // replaces it with the right eye's box.
                        eyeBrightenFilter.setFaceRect(getLeftEyeRect(personInfo.targetIndex, lms2, faceRect2, size));
                        GLTexture resultTex = eyeBrightenFilter.applyEyeMask(
                                currentTex, leftEyeMaskTx, width, height, personInfo.eyesBrightenIntensity);
                        currentTex.release();
                        currentTex = resultTex;
                    }
                    if (isRightBrowRaised(lms2, faceRect2)) {
                        eyeBrightenFilter.setTexturePool(renderPipeline);
                        eyeBrightenFilter.setFaceRect(getRightEyeRect(personInfo.targetIndex, lms2, faceRect2, size));
                        GLTexture resultTex = eyeBrightenFilter.applyEyeMask(
                                currentTex, rightEyeMaskTx, width, height, personInfo.eyesBrightenIntensity);
                        currentTex.release();
                        currentTex = resultTex;
                    }
                }
            }
        }

        // 8. 磨平毛孔和高光（使用独立的 highlightMatteFilter，每次都设置回调）
        if (personInfo.matteIntensity > 0 || personInfo.highlightIntensity > 0) {
            // The matte pass runs when either matte or highlight is above 0; matte is sent at 80%
            // of its value and highlight unchanged.
            highlightMatteFilter.setMatrices(centerXY, centerUV);
            highlightMatteFilter.setListener(faceWarpParams);
            highlightMatteFilter.setTexturePool(renderPipeline);
            GLTexture resultTex = highlightMatteFilter.applyMatte(
                    currentTex, width, height, personInfo.matteIntensity * 0.8f, personInfo.highlightIntensity);
            currentTex.release();
            currentTex = resultTex;
        }

        // 9. 五官磨皮（使用独立的 faceMaskRenderer，每次都设置回调）
        if (personInfo.smoothIntensity > 0) {
            // Feathering uses meshData.bounds from the cached mesh for this face.
            faceMaskRenderer.setTransform(centerXY, centerUV);
            faceMaskRenderer.setCallback(faceWarpParams);
            faceMaskRenderer.setRenderTarget(renderPipeline);
            GLTexture resultTex = faceMaskRenderer.applyFaceMask(
                    currentTex, width, height, meshData.bounds, personInfo.smoothIntensity);
            currentTex.release();
            currentTex = resultTex;
        }

        // 10. 肤质磨皮（使用独立的 skinSmoothRenderer2，每次都设置回调）
        if (personInfo.skinTextureIntensity > 0) {
            // The second mesh is copied from the base mesh once per face and cached alongside it,
            // and both go to applySkinSmooth.
            FaceMeshHelper.MeshData hresMeshData = skinTextureCache.get(personInfo.targetIndex);
            if (hresMeshData == null) {
                // 创建次集群人脸网格
                hresMeshData = FaceMeshHelper.copyMesh(meshData);
                skinTextureCache.put(personInfo.targetIndex, hresMeshData);
            }
            skinSmoothRenderer2.updateMatrix(centerXY, centerUV);
            skinSmoothRenderer2.setCallback(faceWarpParams);
            skinSmoothRenderer2.setRenderTarget(renderPipeline);
            GLTexture resultTex = skinSmoothRenderer2.applySkinSmooth(
                    currentTex, width, height, personInfo.skinTextureIntensity, meshData, hresMeshData);
            currentTex.release();
            currentTex = resultTex;
        }
        // If any effect ran, the untouched input and the processed texture are blended,
        // non-premultiplied, into a new pooled texture; if none ran, currentTex is still input and
        // is returned with the reference taken before the effects.
        if (!currentTex.equals(input)) {
            GLTexture resultTex = renderPipeline.createTexture(width, height);
            renderPipeline.bindTarget(resultTex);
            blendRenderer.setPremultiplied(false);
            blendRenderer.blend(input.getTextureId(), currentTex.getTextureId(), null, null);
            renderPipeline.unbindFramebuffer();
            currentTex.release();
            currentTex = resultTex;
        }
        return currentTex;
    }

    /**
     * 应用全局效果
     */
    private GLTexture applyGlobalEffects(GLTexture input, int width, int height,
                                         List<RoundBeautyInfo.PersonBeauty> personInfos) {
        // The extra reference lets the first global effect release outputTex without dropping the
        // caller's reference to input.
        GLTexture outputTex = input;
        outputTex.retain();

        // 计算全局参数的平均值
        float skinAvg = 0, blurAvg = 0, tuningAvg = 0;
        // Sums each intensity over all persons and divides by the count; process returns earlier
        // when the list is empty, so the count is at least 1 here.
        int validPersons = personInfos.size();

        for (RoundBeautyInfo.PersonBeauty info : personInfos) {
            skinAvg += info.skinIntensity;
            blurAvg += info.blurIntensity;
            tuningAvg += info.tuningIntensity;
        }

        skinAvg /= validPersons;
        blurAvg /= validPersons;
        tuningAvg /= validPersons;

        // 1. 肤色调整（skinIntensity）
        float skinMapping = (float) (1.0 - Math.pow(1 - Math.abs(skinAvg), 3));
        // Maps |avg| through 1 - (1 - x)^3 and restores the sign: 0.5 gives 0.875 and -0.5 gives
        // -0.875; the strength sent is this value + 0.5, so -0.375 for -0.5, and a mapped value
        // within 1e-5 of 0 skips the pass.
        float skinStrength = Math.abs(skinMapping) * (skinAvg < 0 ? -1 : 1);
        if (Math.abs(skinStrength - 0.0f) > 0.00001f) {
            skinSmoothRenderer.setStrength(skinStrength + 0.5f);
            skinSmoothRenderer.setTexturePool(renderPipeline);
            GLTexture resultTex = skinSmoothRenderer.applySkinSmooth(outputTex, width, height);
            outputTex.release();
            outputTex = resultTex;
        }
        // 2. 背景模糊（blurIntensity）
        if (AccessChecker.isEnabled()) {
            // Uses the same curve without abs: a 0.5 average gives 0.875; a negative average maps
            // below 0 and skips, and so does a missing segmentation mask.
            float blurMapping2 = (float) (1.0 - Math.pow(1 - (blurAvg), 3));
            if (blurMapping2 > 0) {
                // The blur reads the segmentation frame's texture as its mask together with the
                // mapped strength.
                if (prepareSegmentation()) {
                    backgroundBlurRenderer.setRenderTarget(renderPipeline);
                    GLTexture result = backgroundBlurRenderer.applyBackgroundBlur(
                            outputTex, segmentationRenderer.getTextureId(), blurMapping2, width, height);
                    outputTex.release();
                    outputTex = result;
                }
            }
        }

        // 3. 色彩滤镜（tuningIntensity）
        float tuningMapping = (float) (1.0 - Math.pow(1 - (tuningAvg), 3));
        // A 0.5 average gives 0.875, and the grade is applied at 0.875 * 0.7 = 0.6125; a negative
        // average such as -0.5 gives 1 - 1.5^3 = -2.375, so the step is skipped.
        if (tuningMapping > 0) {
            colorGradeRenderer.setRenderTarget(renderPipeline);
            GLTexture result = colorGradeRenderer.applyColorGrade(outputTex, width, height, tuningMapping * 0.7f);
            outputTex.release();
            outputTex = result;
        }

        return outputTex;
    }

    /**
     * 准备人像分割数据（用于背景模糊）
     *
     * @return true 表示分割数据已就绪
     */
    private boolean prepareSegmentation() {
        // Returns true once the frame exists for this round; otherwise it loads the portrait's
        // mixed segmentation image, draws it through bodyShaper into a frame the size of the mask,
        // captures it and deletes the upload texture.
        if (segmentationRenderer != null) {
            return true;
        }
        // Reads the portrait for the roundId field; a missing portrait, an empty path or a failed
        // decode returns false, and background blur is then skipped.
        Portrait portrait = FaceInfoCache.getInstance().getPortrait(roundId);
        if (portrait == null || TextUtils.isEmpty(portrait.mixedSegmentPath)) {
            return false;
        }
        Bitmap mask = BitmapUtils.decodeFileLimited(portrait.mixedSegmentPath);
        if (mask == null) {
            return false;
        }
        final int maskWidth = mask.getWidth();
        final int maskHeight = mask.getHeight();
        // 上传 mask 到 GPU 纹理
        int textureId = GlUtils.loadTexture(mask, -1, true);
        if (segmentationRenderer == null) {
            segmentationRenderer = new GlOffscreenFrame();
        }
        // The frame and the viewport are both set to the mask's size before drawing, so the drawn
        // mask fills the captured frame.
        segmentationRenderer.setSize(maskWidth, maskHeight);
        GLES20.glViewport(0, 0, maskWidth, maskHeight);
        bodyShaper.draw(textureId, null, null);
        segmentationRenderer.capture();
        // Only the temporary upload texture is deleted; the captured frame keeps the mask for
        // later frames.
        GlUtils.releaseTexture(textureId);
        return true;
    }

    /**
     * 释放人像纹理缓存
     */
    private void releasePersonTextures() {
        // Deletes every texture id stored for every round, then empties the outer map so
        // getPersonTexture decodes the images again.
        for (Map<Integer, Integer> value : personTextureCache.values()) {
            Collection<Integer> textureIds = value.values();
            for (Integer textureId : textureIds) {
                GlUtils.deleteTexture(textureId);
            }
        }
        personTextureCache.clear();
    }

    /**
     * Each sub-renderer is created only when its field is null, so the repeated calls from
     * setRoundId reuse existing objects, while renderPipeline is fetched again on every call.
     */
    @Override
    public void onInit() {
        super.onInit();
        if (bodyShaper == null) {
            bodyShaper = new BodyShaper();
        }
        if (blendRenderer == null) {
            blendRenderer = new BlendRenderer();
        }
        if (faceWarpParams == null) {
            faceWarpParams = new FaceWarpParams();
        }
        if (faceMaskRenderer == null) {
            faceMaskRenderer = new FaceMaskRenderer();
        }
        if (teethWhitenRenderer == null) {
            teethWhitenRenderer = new TeethWhitenRenderer();
        }
        if (eyeBagFilter == null) {
            eyeBagFilter = new EyeBagFilter();
        }
        if (nasolabialFilter == null) {
            nasolabialFilter = new NasolabialFilter();
        }
        if (skinSmoothRenderer2 == null) {
            skinSmoothRenderer2 = new SkinSmoothRenderer2();
        }
        if (highlightMatteFilter == null) {
            highlightMatteFilter = new HighlightMatteFilter();
        }
        if (acneRenderer == null) {
            acneRenderer = new AcneRenderer();
        }
        if (faceWarpRenderer == null) {
            faceWarpRenderer = new FaceWarpRenderer();
        }
        if (lipsBrightenFilter == null) {
            lipsBrightenFilter = new LipsBrightenFilter();
        }
        if (eyeBrightenFilter == null) {
            eyeBrightenFilter = new EyeBrightenFilter(false);
        }
        if (skinSmoothRenderer == null) {
            skinSmoothRenderer = new SkinSmoothRenderer();
            // The skin mode is set once, when this renderer is created; later onInit calls leave
            // it unchanged.
            skinSmoothRenderer.setMode(SkinSmoothRenderer.SkinMode.MODE_WB, 1);
        }
        if (backgroundBlurRenderer == null) {
            backgroundBlurRenderer = new BackgroundBlurRenderer();
        }
        if (colorGradeRenderer == null) {
            colorGradeRenderer = new ColorGradeRenderer();
        }
        if (maskBlendRenderer == null) {
            maskBlendRenderer = new MaskBlendRenderer();
        }
        renderPipeline = pipelineContext.getFboManager();
    }

    /**
     * Meshes and eye masks were built in pixel units of the old size, so both caches are cleared;
     * lastResult is checked against the size in applyBeautyToAll.
     */
    @Override
    public void onSizeChanged(int width, int height, int drawWidth, int drawHeight) {
        super.onSizeChanged(width, height, drawWidth, drawHeight);
        clearPersonCaches();
        clearCaches();
    }

    /**
     * Releases each sub-renderer and sets it to null, so a later onInit creates fresh instances;
     * lastResult, the mesh caches, the face textures and the eye caches are released or cleared as
     * well.
     */
    @Override
    public void release() {
        super.release();
        personBeautyCache.clear();
        skinTextureCache.clear();
        // 释放上一帧缓存
        if (lastResult != null) {
            lastResult.second.release();
            lastResult = null;
        }
        // 释放子渲染器
        if (bodyShaper != null) {
            bodyShaper.release();
            bodyShaper = null;
        }
        if (acneRenderer != null) {
            acneRenderer.release();
            acneRenderer = null;
        }
        // 释放高光褶子过滤器
        if (highlightMatteFilter != null) {
            highlightMatteFilter.release();
            highlightMatteFilter = null;
        }
        // 释放独立的混合渲染器
        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }
        // 释放肤质磨皮渲染器
        if (skinSmoothRenderer2 != null) {
            skinSmoothRenderer2.release();
            skinSmoothRenderer2 = null;
        }
        // 释放五官磨皮渲染器
        if (faceMaskRenderer != null) {
            faceMaskRenderer.release();
            faceMaskRenderer = null;
        }
        if (teethWhitenRenderer != null) {
            teethWhitenRenderer.release();
            teethWhitenRenderer = null;
        }
        if (eyeBagFilter != null) {
            eyeBagFilter.release();
            eyeBagFilter = null;
        }
        if (nasolabialFilter != null) {
            nasolabialFilter.release();
            nasolabialFilter = null;
        }
        if (faceWarpRenderer != null) {
            faceWarpRenderer.release();
            faceWarpRenderer = null;
        }
        if (lipsBrightenFilter != null) {
            lipsBrightenFilter.release();
            lipsBrightenFilter = null;
        }
        if (eyeBrightenFilter != null) {
            eyeBrightenFilter.release();
            eyeBrightenFilter = null;
        }
        if (faceWarpParams != null) {
            faceWarpParams.release();
            faceWarpParams = null;
        }
        if (backgroundBlurRenderer != null) {
            backgroundBlurRenderer.release();
            backgroundBlurRenderer = null;
        }
        if (skinSmoothRenderer != null) {
            skinSmoothRenderer.release();
            skinSmoothRenderer = null;
        }
        if (colorGradeRenderer != null) {
            colorGradeRenderer.release();
            colorGradeRenderer = null;
        }
        if (maskBlendRenderer != null) {
            maskBlendRenderer.release();
            maskBlendRenderer = null;
        }
        if (segmentationRenderer != null) {
            segmentationRenderer.release();
            segmentationRenderer = null;
        }
        // 释放人像纹理缓存
        releasePersonTextures();
        // 释放结果缓存
        if (cachedResult != null) {
            cachedResult.release();
            cachedResult = null;
        }
        // Asks the pool to release its textures once all users of the pool have been released.
        if (renderPipeline != null) {
            renderPipeline.releaseAll();
        }
        if (!moleInfos.isEmpty()) {
            for (Integer targetIndex : moleInfos.keySet()) {
                MoleInfoBean moleInfoBean = moleInfos.get(targetIndex);
                moleInfoBean.getMaskTexture().release();
                break;
            }
        }
        moleInfos.clear();
        clearCaches();
    }

    /**
     * Deletes each eye-mask texture whose id is non-null and non-zero, then clears all six eye
     * caches, so masks, boxes and scales are rebuilt for the current size and landmarks.
     */
    private void clearCaches() {
        for (Integer value : leftEyeMaskCache.values()) {
            if (value != null && value != 0) {
                GlUtils.deleteTexture(value);
            }
        }
        leftEyeMaskCache.clear();
        for (Integer value : rightEyeMaskCache.values()) {
            if (value != null && value != 0) {
                GlUtils.deleteTexture(value);
            }
        }
        rightEyeMaskCache.clear();

        leftEyeScaleCache.clear();
        rightEyeScaleCache.clear();
        leftEyeRectCache.clear();
        rightEyeRectCache.clear();
    }

    /**
     * Builds a closed path through the given landmarks in pixel coordinates relative to the eye
     * box; each quadTo uses the previous point as its control point, so every segment runs
     * straight between neighbouring landmarks.
     */
    private Path buildContourPath(float[] lmLbs, RectF faceRect, int[] inds, RectF eyeRect, Size size) {
        Path path = new Path();
        for (int i = 0; i < inds.length; i++) {
            final PointF point = landmarkToPixel(lmLbs, inds[i], faceRect, size);
            if (i == 0) {
                path.moveTo(point.x - eyeRect.left, point.y - eyeRect.top);
            } else {
                final PointF pTmp = landmarkToPixel(lmLbs, inds[i - 1], faceRect, size);
                path.quadTo(pTmp.x - eyeRect.left, pTmp.y - eyeRect.top, point.x - eyeRect.left, point.y - eyeRect.top);
            }
        }
        path.close();
        return path;
    }

    /**
     * Returns the min/max box, in pixels, of the listed landmark indices as placed by
     * landmarkToPixel.
     */
    private RectF computeBoundingRect(float[] landmarks, int[] leftEyeContour, RectF rect, Size size) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        for (int i : leftEyeContour) {
            PointF point = landmarkToPixel(landmarks, i, rect, size);
            minX = Math.min(point.x, minX);
            maxX = Math.max(point.x, maxX);
            minY = Math.min(point.y, minY);
            maxY = Math.max(point.y, maxY);
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    /**
     * 清除人脸网格缓存
     */
    private void clearPersonCaches() {
        // Drops only the face meshes; face-image textures in personTextureCache stay until
        // releasePersonTextures runs.
        personBeautyCache.clear();
        skinTextureCache.clear();
    }

    /**
     * 将归一化坐标转换为像素坐标
     */
    private PointF landmarkToPixel(float[] landmarks, int lmIdx, RectF faceRect, Size size) {
        float x = faceRect.left + landmarks[lmIdx * 2] * faceRect.width();
        float y = 1f - (faceRect.top + landmarks[lmIdx * 2 + 1] * faceRect.height());
        x *= size.getWidth();
        y *= size.getHeight();
        return new PointF(x, y);
    }

    /**
     * Left-eye counterpart of getRightEyeRect, using leftEyeContour and the same 16 px padding.
     */
    private RectF getLeftEyeRect(int curIndex, float[] lmLbs, RectF rect, Size size) {
        RectF eyesRect = leftEyeRectCache.get(curIndex);
        if (eyesRect == null || eyesRect.isEmpty()) {
            eyesRect = computeBoundingRect(lmLbs, leftEyeContour, rect, size);
            eyesRect.inset(-16, -16);
            leftEyeRectCache.put(curIndex, eyesRect);
        }
        return leftEyeRectCache.get(curIndex);
    }

    /**
     * Left-eye counterpart of getRightEyeScale: the mean distance from landmark 259 to points
     * 240..258.
     */
    private Float getLeftEyeScale(int curIndex, float[] lmLbs, RectF rect, Size size) {
        Float scale = leftEyeScaleCache.get(curIndex);
        if (scale == null || scale.isNaN()) {
            float sum = 0;
            PointF center = landmarkToPixel(lmLbs, 259, rect, size);
            for (int i = 240; i <= 258; i++) {
                final PointF point = landmarkToPixel(lmLbs, i, rect, size);
                sum += PointMath.distance(center, point);
            }
            scale = sum / 19f;
            leftEyeScaleCache.put(curIndex, scale);
        }
        return leftEyeScaleCache.get(curIndex);
    }

    /**
     * Left-eye counterpart of getRightEyeMaskTexture, using the left inner and outer outlines and
     * leftEyeMaskCache.
     */
    private Integer getLeftEyeMaskTexture(int curIndex, float[] lmLbs, RectF faceRect, Size rect) {
        Integer eyeMaskTexture = leftEyeMaskCache.get(curIndex);
        if (eyeMaskTexture == null || eyeMaskTexture == 0) {
            RectF eyeRect = getLeftEyeRect(curIndex, lmLbs, faceRect, rect);
            Float scale = getLeftEyeScale(curIndex, lmLbs, faceRect, rect);
            if (eyeRect == null || scale == null) {
                return null;
            }
            Bitmap newBitmap = Bitmap.createBitmap((int) eyeRect.width(), (int) eyeRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.BLACK);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            //绘制
            Path contourPath00 = buildContourPath(lmLbs, faceRect, leftEyeInnerContour, eyeRect, rect);
            Path contourPath03 = buildContourPath(lmLbs, faceRect, leftEyeContour, eyeRect, rect);
            contourPath00.op(contourPath03, Path.Op.INTERSECT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(contourPath00, paint);
            Mat mat = new Mat();
            Utils.bitmapToMat(newBitmap, mat, true);
            Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3, 3));
            int eyeScaleSize = (int) Math.round(scale * 0.12);
            Imgproc.erode(mat, mat, element, new Point(-1, -1), eyeScaleSize);

            Imgproc.GaussianBlur(mat, mat, new org.opencv.core.Size(eyeScaleSize * 2 + 1, eyeScaleSize * 2 + 1), eyeScaleSize / 3f);

            Bitmap result = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, result);

            BitmapUtils.recycleBitmap(newBitmap);
            int newTxId = GlUtils.createTexture(result);
            BitmapUtils.recycleBitmap(result);
            leftEyeMaskCache.put(curIndex, newTxId);
        }
        return leftEyeMaskCache.get(curIndex);
    }

    /**
     * 将关键点转换为人脸框内的归一化坐标
     */
    private PointF landmarkToNormalized(float[] landmarks, int lmIdx, RectF faceRect) {
        float x = faceRect.left + landmarks[lmIdx * 2] * faceRect.width();
        float y = faceRect.top + landmarks[lmIdx * 2 + 1] * faceRect.height();
        return new PointF(x, y);
    }

    /**
     * 复制指定人脸的关键点数据到临时数组
     */
    private boolean copyPersonLandmarks(float[] allLmRects, int curIndex, float[] landmarks, float[] rect) {
        int lmsCount = 140 * 4;
        // Each person takes 568 floats (560 landmark values plus 8 more), starting after element
        // 0; for curIndex 1 the block spans 569..1136 and the landmarks fill 569..1128.
        int startIndex = curIndex * (lmsCount + 8) + 1;
        int endIndex = startIndex + (lmsCount + 8);
        // A negative index or a block running past the array returns false, and the
        // eye-brightening step is skipped for that face.
        if (curIndex < 0 || endIndex > allLmRects.length) {
            return false;
        }
        // 复制人脸关键点
        System.arraycopy(allLmRects, startIndex, landmarks, 0, lmsCount);
        // 获取人脸框
        int bboxStart = (endIndex - 8) + 4;
        // The rect is taken from the last four of the eight trailing floats; for curIndex 1 these
        // are 1133..1136.
        System.arraycopy(allLmRects, bboxStart, rect, 0, 4);
        return true;
    }

    /**
     * Clamps left and top to at least 0 and right and bottom to at most 1; the edges are not
     * reordered.
     */
    private RectF clampRect(float[] rect) {
        float left = rect[0];
        float top = rect[1];
        float right = rect[2];;
        float bottom = rect[3];;
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(right, 1);
        bottom = Math.min(bottom, 1);
        return new RectF(left, top, right, bottom);
    }

    /**
     * Returns a copy of the acne data's face rect so callers can change it, or (0, 1, 1, 0), with
     * top 1 and bottom 0, when there is no acne data.
     */
    private RectF getFaceRect(int roundId, int targetIndex) {
        AcneInfo acneInfo = FaceInfoCache.getInstance().getAcneInfo(roundId, targetIndex);
        if (acneInfo != null) {
            return new RectF(acneInfo.getFaceRect());
        }
        return new RectF(0, 1, 1, 0);
    }

    /**
     * Creates the per-round map on first use and decodes the face image from the acne data's path;
     * if there is no acne data or the decode fails, an empty 10x10 ARGB bitmap is used instead.
     */
    private int getPersonTexture(int roundId, int targetIndex) {
        Map<Integer, Integer> roundTextures = personTextureCache.get(roundId);
        if (roundTextures == null) {
            roundTextures = new HashMap<>();
            personTextureCache.put(roundId, roundTextures);
        }

        Integer textureId = roundTextures.get(targetIndex);
        if (textureId == null) {
            Bitmap faceBitmap = null;
            AcneInfo acneInfo = FaceInfoCache.getInstance().getAcneInfo(roundId, targetIndex);
            if (acneInfo != null) {
                faceBitmap = BitmapUtils.decodeFileSized(acneInfo.getPath(), 0, 0);
            }
            if (faceBitmap == null) {
                faceBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
            textureId = GlUtils.createTextureFromBitmap(faceBitmap);
            // The id is cached, so each face's image is decoded once per round until
            // releasePersonTextures deletes it.
            roundTextures.put(targetIndex, textureId);
        }
        return textureId;
    }

}
