/*
 * Keeps one native VNN model handle per type number, loading it on first use and freeing it on
 * request. apply runs face detection and apply2 face parsing on an image with the handle of the
 * given type, and both pass the shared public buffers to the native calls.
 */
package com.calvinia.muscle.editor.detect.vnn;

import android.content.Context;
import android.util.SparseIntArray;

import com.duowan.vnnlib.VNN;

/**
 * VNN SDK 封装: 0 人脸关键点, 10001 人脸分割
 */
public class VNNHelper {

    public VNN.VNN_FaceFrameDataArr faceDetectionFrameData = new VNN.VNN_FaceFrameDataArr();
    public VNN.VNN_ImageArr imageArr = new VNN.VNN_ImageArr();

    private final SparseIntArray handles = new SparseIntArray();

    public VNNHelper(Context context) {
    }

    public void createModels(int type) {
        // SparseIntArray.get returns 0 for an absent key, so 0 marks a type with no model; a zero
        // handle from createModel is stored too and retried on the next call.
        if (handles.get(type) == 0) {
            handles.put(type, VNN.createModel(type == 10001 ? "vnn_face_parser" : "vnn_face"));
        }
    }

    public void apply(int type, VNN.VNN_Image image, VNN.VNN_FaceFrameDataArr faces) {
        createModels(type);
        VNN.applyFaceCpu(handles.get(type), image, faceDetectionFrameData);
    }

    public void apply2(int type, VNN.VNN_Image image, VNN.VNN_FaceFrameDataArr faces) {
        createModels(type);
        VNN.applyFaceParser(handles.get(type), image, faces, imageArr);
    }

    public void destroyVNN(int type) {
        int handle = handles.get(type);
        if (handle != 0) {
            VNN.destroyModel(handle);
            // Removing the key lets a later createModels load the model again.
            handles.delete(type);
        }
    }
}
