// Stand-in for the VNN vision SDK (com.duowan.vnnlib, native libvnn): data holders; the face model finds one face over
// the middle of the image (278 landmarks and its rect, in 0..1 of the image: the face library's 106-point template, then
// an arc over the forehead), and the face parser returns for each given face a 128 x 128 one-channel mask of an ellipse.
package com.duowan.vnnlib;

import com.prilaren.jni.facelib.FaceLibHelper;

public class VNN {

    public static class VNN_Image {
        public int width;
        public int height;
        public byte[] data;
        public int ori_fmt;
        public int pix_fmt;
        public int mode_fmt;
        public float[] rect = new float[4];
    }

    public static class VNN_ImageArr {
        public int imgsNum;
        public VNN_Image[] imgsArr = new VNN_Image[0];
    }

    public static class VNN_FaceFrameData {
        public float faceScore;
        public float[] faceRect = new float[4];
        public int inputWidth;
        public int inputHeight;
        public int faceLandmarksNum;
        public float[] faceLandmarks = new float[0];
        public float[] faceLandmarkScores = new float[0];
    }

    public static class VNN_FaceFrameDataArr {
        public int facesNum;
        public VNN_FaceFrameData[] facesArr = new VNN_FaceFrameData[0];
    }

    private static int nextHandle = 1;

    /**
     * The model name is ignored and each call just returns the next counter value, unlike the VNN
     * SDK, which loads the named model.
     */
    public static synchronized int createModel(String modelName) {
        return nextHandle++;
    }

    /**
     * The handle and the pixels are ignored, unlike the SDK, which detects faces in the image.
     * Only width and height are copied, so every image yields the same face.
     */
    public static int applyFaceCpu(int handle, VNN_Image in, VNN_FaceFrameDataArr out) {
        VNN_FaceFrameData face = new VNN_FaceFrameData();
        face.faceScore = 1f;
        face.faceRect = new float[]{0.25f, 0.3f, 0.75f, 0.85f};
        face.inputWidth = in.width;
        face.inputHeight = in.height;
        face.faceLandmarksNum = 278;
        face.faceLandmarks = new float[278 * 2];
        face.faceLandmarkScores = new float[278];
        float[] template = FaceLibHelper.templatePoints();
        float w = face.faceRect[2] - face.faceRect[0];
        float h = face.faceRect[3] - face.faceRect[1];
        for (int i = 0; i < 278; i++) {
            double a = Math.PI * (i - 106) / 171;
            float u = i < 106 ? template[i * 2] : 0.5f - 0.5f * (float) Math.cos(a);
            float v = i < 106 ? template[i * 2 + 1] : 0.35f - 0.35f * (float) Math.sin(a);
            face.faceLandmarks[i * 2] = face.faceRect[0] + u * w;
            face.faceLandmarks[i * 2 + 1] = face.faceRect[1] + v * h;
            face.faceLandmarkScores[i] = 1f;
        }
        out.facesNum = 1;
        out.facesArr = new VNN_FaceFrameData[]{face};
        return 0;
    }

    /**
     * Each mask is the same fixed ellipse whatever the image holds, with the face's rect copied in
     * so the mask maps onto that face.
     */
    public static int applyFaceParser(int handle, VNN_Image in, VNN_FaceFrameDataArr faces, VNN_ImageArr out) {
        out.imgsNum = faces.facesNum;
        out.imgsArr = new VNN_Image[faces.facesNum];
        for (int i = 0; i < faces.facesNum; i++) {
            VNN_Image mask = new VNN_Image();
            mask.width = 128;
            mask.height = 128;
            mask.data = new byte[128 * 128];
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) {
                    float dx = (x - 63.5f) / 56f;
                    float dy = (y - 63.5f) / 60f;
                    mask.data[y * 128 + x] = (byte) (dx * dx + dy * dy <= 1 ? 0xFF : 0);
                }
            }
            mask.rect = faces.facesArr[i].faceRect.clone();
            out.imgsArr[i] = mask;
        }
        return 0;
    }

    public static int destroyModel(int handle) {
        return 0;
    }
}
