// Stand-in for the VNN vision SDK (com.duowan.vnnlib, native libvnn): data holders, and face/parser calls that find nothing.
package com.duowan.vnnlib;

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

    public static synchronized int createModel(String modelName) {
        return nextHandle++;
    }

    public static int applyFaceCpu(int handle, VNN_Image in, VNN_FaceFrameDataArr out) {
        out.facesNum = 0;
        return 0;
    }

    public static int applyFaceParser(int handle, VNN_Image in, VNN_FaceFrameDataArr faces, VNN_ImageArr out) {
        out.imgsNum = 0;
        return 0;
    }

    public static int destroyModel(int handle) {
        return 0;
    }
}
