/*
 * Runs face, body and portrait detection on GPU framebuffers through the shared PortraitDetector
 * singleton and stores each result in FaceInfoCache under an integer id. Acne crops and mole
 * overlays are then derived from the cached face landmark record for the same id. That record is a
 * flat float array: element 0 is the face count, followed by 216 floats per face. syncEditorSize
 * runs before detector work so the detector is reinitialised whenever the preview view size
 * changes. onDetach clears the cache and releases the detector, and applyAdjustment drops one
 * cached result type for a snapshot id.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Size;

import com.weltetec.moledetect.DetectedObj;
import com.weltetec.moledetect.YOLOXDetector;
import com.calvinia.muscle.editor.bean.AcneInfo;
import com.calvinia.muscle.editor.bean.MoleInfoBean;
import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.detectdata.DetectCache;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.detect2.PortraitDetector;
import com.calvinia.muscle.editor.pose.detector.CpuDetector;
import com.calvinia.muscle.editor.release.ResourceReleaseManager;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDetectionPanel extends PanelHost {
    /**
     * These hold the view size the detector was last initialised with. Both start at 0, so the
     * first sync initialises the detector unless the view is 0x0.
     */
    private int lastWidth; // 编辑区尺寸变化时重新初始化PortraitDetector
    private int lastHeight;

    public ImageDetectionPanel(ImageEditActivity host) {
        super(host);
    }

    // 从数组中取出一组脸部关键点数据
    // 每张脸占216个数：前4个为脸框，后212个为关键点
    private boolean splitDetectionRecord(float[] record, int faceIndex, float[] landmarks, float[] faceRect) {
        // Element 0 is the face count, so face i starts at 1 + i*216. For example, face 1 has its
        // rect in 217..220 and its landmarks in 221..432, so the record needs at least 433 floats.
        int startIndex = 1 + faceIndex * 216;
        // Returns false for a negative index or a record too short to hold the whole face, and
        // leaves the output arrays untouched. The callers' arrays must hold at least 4 and 212
        // floats.
        if (faceIndex < 0 || startIndex + 216 > record.length) {
            return false;
        } else {
            System.arraycopy(record, startIndex, faceRect, 0, 4);
            System.arraycopy(record, startIndex + 4, landmarks, 0, 212);
            return true;
        }
    }

    // 同步编辑区尺寸
    private void syncEditorSize() {
        Size editorSize = activity.getPreviewController().getViewSize();
        // The detector is reinitialised only when the width or height actually differs from the
        // last sync.
        if (lastWidth != editorSize.getWidth() || lastHeight != editorSize.getHeight()) {
            lastWidth = editorSize.getWidth();
            lastHeight = editorSize.getHeight();
            PortraitDetector.getInstance().initWithSize(editorSize.getWidth(), editorSize.getHeight());
        }
    }

    /**
     * Caps the number of bodies the CPU detector reports using the user setting, then initialises
     * the resource release manager.
     */
    @Override
    public void onAttach() {
        // 初始化检测器
        CpuDetector.setMaxPersons(CustomDataSettings.maxBody);
        ResourceReleaseManager.getInstance().init();
    }

    @Override
    public void onDetach() {
        // 清空检测结果缓存
        FaceInfoCache.getInstance().clearCache();
        PortraitDetector.getInstance().release();
        ResourceReleaseManager.getInstance().release();
    }

    // 跑对应类型的检测：0人脸 1身体 2人像
    public int detectTarget(int type, int portraitDetectorFbo, int detectDataFbo, Rect roi) {
        syncEditorSize();
        // Type 0 caches face landmarks, 1 caches body contours and 2 caches a portrait. Any other
        // type, or a null detector result, returns -1 and leaves the cache untouched. On success
        // the caller gets detectDataFbo back as the cache key.
        switch (type) {
            case 0: {
                float[] landmarks = PortraitDetector.getInstance().detectMask(portraitDetectorFbo, roi);
                if (landmarks == null) {
                    return -1;
                }
                // Element 0 is the detected face count. A single-face or multi-face event is
                // logged only when at least one face was found.
                if (landmarks.length > 0 && landmarks[0] > 0) {
                    if (landmarks[0] == 1) {
                        EventLogger.logEvent("manlook_android_photo", "p_subpage_singleface", "1.1");
                    } else {
                        EventLogger.logEvent("manlook_android_photo", "p_subpage_multipleface", "1.1");
                    }
                }
                FaceInfoCache.getInstance().putLandmarks(detectDataFbo, landmarks);
                break;
            }
            case 1: {
                float[] contours = PortraitDetector.getInstance().detectLandmarksInRect(portraitDetectorFbo, roi);
                if (contours == null) {
                    return -1;
                }
                // Element 0 is the body count, logged the same way as faces.
                if (contours.length > 0 && contours[0] > 0) {
                    if (contours[0] == 1) {
                        EventLogger.logEvent("manlook_android_photo", "p_subpage_singlebody", "1.1");
                    } else {
                        EventLogger.logEvent("manlook_android_photo", "p_subpage_multiplebody", "1.1");
                    }
                }
                FaceInfoCache.getInstance().putContours(detectDataFbo, contours);
                break;
            }
            case 2: {
                Portrait portrait = PortraitDetector.getInstance().buildPortrait(portraitDetectorFbo);
                if (portrait == null) {
                    return -1;
                }
                FaceInfoCache.getInstance().putPortrait(detectDataFbo, portrait);
                break;
            }
            default:
                return -1;
        }
        return detectDataFbo;
    }

    // 通过人脸检测结果 计算痘痘位置
    public int detectAcneSpots(int detectDataFbo, int src) {
        // Depends on landmarks cached by detectTarget type 0 under the same id. It returns -1 when
        // none are cached or no faces were found.
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(detectDataFbo);
        if (landmarks == null || landmarks[0] <= 0) {
            return -1;
        }

        syncEditorSize();

        // These buffers are reused for every face. A face whose record is too short is skipped and
        // gets no acne entry.
        float[] oneFaceLandmarks = new float[212];
        float[] oneFaceRect = new float[4];
        for (int i = 0; i < landmarks[0]; i++) {
            if (splitDetectionRecord(landmarks, i, oneFaceLandmarks, oneFaceRect)) {
                // 列出每一个脸的位置，并扩充成大脸
                RectF faceRect = new RectF(
                        oneFaceRect[0] / 2.0f + 0.5f,
                        oneFaceRect[1] / 2.0f + 0.5f,
                        oneFaceRect[2] / 2.0f + 0.5f,
                        oneFaceRect[3] / 2.0f + 0.5f);
                // Edges are first mapped from [-1,1] to [0,1] by x/2+0.5, then padded by a quarter
                // of the width on each side, half the height on top and a fifth at the bottom,
                // clamped to [0,1]. Example: left -0.2 and right 0.2 map to 0.4 and 0.6, then pad
                // to 0.35 and 0.65. Top 0.4 and bottom -0.2 map to 0.7 and 0.4, then become 0.85
                // and 0.34. The abs calls keep padding positive whichever way the edges are
                // ordered.
                faceRect.set(
                        Math.max(0, faceRect.left - Math.abs(faceRect.width()) * 0.25f),
                        Math.min(1, faceRect.top + Math.abs(faceRect.height()) * 0.5f),
                        Math.min(1, faceRect.right + Math.abs(faceRect.width()) * 0.25f),
                        Math.max(0, faceRect.bottom - Math.abs(faceRect.height()) * 0.2f));

                // 生成图片缓存，保存到本地
                String path = DetectCache.acneImagePath(i);
                // If the crop cannot be saved, the AcneInfo is still cached with the expanded rect
                // but with an empty path.
                if (!PortraitDetector.getInstance().saveCroppedImage(src, faceRect, path)) {
                    path = "";
                }

                AcneInfo acneInfo = new AcneInfo(path, faceRect);
                FaceInfoCache.getInstance().putAcneInfo(detectDataFbo, i, acneInfo);
            }
        }
        return detectDataFbo;
    }

    // 从超清大图上获取痣的信息和位置
    public ConcurrentHashMap<Integer, MoleInfoBean> detectMoles(int detectDataFbo, String path) {
        // The caller always receives this map, never null. It stays empty when no faces are
        // cached, the image fails to decode or the YOLOX net fails to initialise.
        ConcurrentHashMap<Integer, MoleInfoBean> res = new ConcurrentHashMap<>();
        Map<Integer, RectF> faceRectMap = new HashMap<>();

        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(detectDataFbo);
        if (landmarks == null || landmarks[0] <= 0) {
            return res;
        }

        Bitmap bitmap = null;
        // Paths that UriUtils does not treat as local URIs are decoded as plain files; the rest go
        // through the Uri decoder.
        if (!UriUtils.isLocalUri(path)) {
            bitmap = BitmapUtils.decodeFileDefault(path);
        } else {
            bitmap = BitmapUtils.decodeUriOriented(activity, Uri.parse(path));
        }

        boolean isYoloxInited = YOLOXDetector.initNet();

        if (BitmapUtils.isValidBitmap(bitmap) && isYoloxInited) {
            // The image is scaled to fit within 1080x1080. moleBitmap is a mutable copy of the
            // same size, cleared to transparent so it ends up holding only the red marks drawn
            // below.
            Bitmap bitmap2 = BitmapUtils.scaleBitmapFitRecycle(bitmap, 1080, 1080, false);
            Bitmap moleBitmap = bitmap2.copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(moleBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1f);

            float[] oneFaceLandmarks = new float[212];
            float[] oneFaceRect = new float[4];

            for (int i = 0; i < landmarks[0]; i++) {
                if (splitDetectionRecord(landmarks, i, oneFaceLandmarks, oneFaceRect)) {
                    for (int j = 0; j < 106; j++) {
                        // Each of the 106 points is converted from [-1,1] with y pointing up to
                        // pixel coordinates with y pointing down. For a 1080x1080 bitmap, (0, 0.5)
                        // becomes (540, 270).
                        oneFaceLandmarks[j * 2] = (oneFaceLandmarks[j * 2] / 2.0f + 0.5f) * bitmap2.getWidth();
                        oneFaceLandmarks[j * 2 + 1] = bitmap2.getHeight() - (oneFaceLandmarks[j * 2 + 1] / 2.0f + 0.5f) * bitmap2.getHeight();
                    }

                    // 保存人脸矩形框
                    float faceLeft = Math.max((oneFaceRect[0] / 2.0f + 0.5f) * bitmap2.getWidth(), 0);
                    // Vertical edges are flipped the same way, so y=0.4 in a 1000-pixel-high
                    // bitmap gives top = (1-0.7)*1000 = 300. Left and right are clamped to the
                    // bitmap width here; top and bottom are clamped only after padding.
                    float faceTop = (1 - (oneFaceRect[1] / 2.0f + 0.5f)) * bitmap2.getHeight();
                    float faceRight = Math.min((oneFaceRect[2] / 2.0f + 0.5f) * bitmap2.getWidth(), bitmap2.getWidth());
                    float faceBottom = (1 - (oneFaceRect[3] / 2.0f + 0.5f)) * bitmap2.getHeight();

                    // 上下扩大检测区域
                    float padding = 0.2f * Math.abs(faceTop - faceBottom);
                    // Padding is 20% of the face height on each vertical side. Example: top 300
                    // and bottom 600 give padding 60, so the range becomes 240..660, clamped to
                    // the bitmap.
                    faceTop = Math.max(0, faceTop - padding);
                    faceBottom = Math.min(faceBottom + padding, bitmap2.getHeight());

                    RectF detectRectF = new RectF(faceLeft, faceTop, faceRight, faceBottom);
                    // The int casts truncate the float edges, so the crop origin can sit up to one
                    // pixel left of or above detectRectF.
                    Bitmap crop = Bitmap.createBitmap(bitmap2, (int) faceLeft, (int) faceTop,
                            (int) detectRectF.width(), (int) detectRectF.height());
                    DetectedObj[] objs = PortraitDetector.getInstance().detectMoles(crop);

                    if (objs != null && objs.length != 0) {
                        boolean found = false;
                        for (DetectedObj moleObj : objs) {
                            if (moleObj.prob >= 0.1) {
                                // Only detections with probability at least 0.1 are drawn. Because
                                // offset is -0.2, each box shrinks by 20% of its size on every
                                // side and is shifted from crop coordinates to bitmap coordinates.
                                // Example: x=10, w=10 with crop left 100 gives left 112 and right
                                // 118.
                                float offset = -0.2f;
                                RectF rectF = new RectF(
                                        detectRectF.left + moleObj.x - offset * moleObj.w,
                                        detectRectF.top + moleObj.y - offset * moleObj.h,
                                        detectRectF.left + moleObj.x + moleObj.w + moleObj.w * offset,
                                        detectRectF.top + moleObj.y + moleObj.h + moleObj.h * offset
                                );
                                // 在moleBitmap对应位置画圆
                                canvas.drawArc(rectF, 0.0F, 360F, true, paint);
                                found = true;
                            }
                        }

                        // 检测到moles的人脸截取
                        if (found) {
                            // The face region is normalised to bitmap2's size; for example, left
                            // 270 of width 1080 becomes 0.25. It is stored under the face index
                            // only if at least one mole passed the threshold.
                            RectF rectCrop = new RectF();
                            rectCrop.left = detectRectF.left / bitmap2.getWidth();
                            rectCrop.top = detectRectF.top / bitmap2.getHeight();
                            rectCrop.right = (detectRectF.left + detectRectF.width()) / bitmap2.getWidth();
                            rectCrop.bottom = (detectRectF.top + detectRectF.height()) / bitmap2.getHeight();
                            faceRectMap.put(i, rectCrop);
                        }
                    }

                }
            }

            // The net is released once, after all faces are processed, and the scaled copy is no
            // longer needed because moleBitmap holds the marks.
            YOLOXDetector.releaseNet();
            BitmapUtils.recycleBitmap(bitmap2);
            // A single GLTexture is built from moleBitmap and shared by every face entry; each
            // MoleInfoBean pairs it with that face's normalised rect. Both branches then recycle
            // the source and overlay bitmaps, and the texture is created before that happens.
            if (!faceRectMap.isEmpty()) {
                // 生成texture
                GLTexture texture = new GLTexture(moleBitmap);
                for (Integer key : faceRectMap.keySet()) {
                    MoleInfoBean moleInfoBean = new MoleInfoBean(faceRectMap.get(key), texture);
                    res.put(key, moleInfoBean);
                }
                BitmapUtils.recycleBitmap(bitmap);
                BitmapUtils.recycleBitmap(moleBitmap);
            } else {
                BitmapUtils.recycleBitmap(bitmap);
                BitmapUtils.recycleBitmap(moleBitmap);
            }
        }
        return res;
    }

    // 刷新关键点 / 脸矩形缓存
    public void refreshLandmarks(int staticFloats, int src, Size srcSize) {
        // Requires cached landmarks with at least one face. detectFaceCrops returns two arrays:
        // index 0 replaces the landmarks and index 1 is stored as face rects under the same id.
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(staticFloats);
        if (landmarks == null || landmarks[0] <= 0) {
            return;
        }
        float[][] facesInfo = PortraitDetector.getInstance().detectFaceCrops(src, srcSize, landmarks);
        if (facesInfo == null) {
            return;
        }
        FaceInfoCache.getInstance().putLandmarks(staticFloats, facesInfo[0]);
        FaceInfoCache.getInstance().putFaceRects(staticFloats, facesInfo[1]);
    }

    // 删除对应类型的检测结果缓存
    public void applyAdjustment(int snapshotId, int detectType) {
        // Codes 0 to 4 remove landmarks, contours, portrait, acne infos and face rects; 6 removes
        // static floats. Code 5 and any other value do nothing.
        switch (detectType) {
            case 0: {
                FaceInfoCache.getInstance().removeLandmarks(snapshotId);
                break;
            }
            case 1: {
                FaceInfoCache.getInstance().removeContours(snapshotId);
                break;
            }
            case 2: {
                FaceInfoCache.getInstance().removePortrait(snapshotId);
                break;
            }
            case 3: {
                FaceInfoCache.getInstance().removeAcneInfos(snapshotId);
                break;
            }
            case 4: {
                FaceInfoCache.getInstance().removeFaceRects(snapshotId);
                break;
            }
            case 6: {
                FaceInfoCache.getInstance().removeStaticFloats(snapshotId);
                break;
            }
        }
    }
}
