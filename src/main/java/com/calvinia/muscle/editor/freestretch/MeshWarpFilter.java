/*
 * Stretches or squeezes one band of the image along one axis and remaps the strips beside it. It
 * then redraws each handle's area with the contour ring moved relative to its center. updateMesh
 * turns the shape, strength and input size into vertex, texture-coordinate and index arrays, plus
 * the output size. uploadBuffers copies these arrays into NIO buffers. render ping-pongs between
 * two offscreen frames, so every pass reads the previous result. setShape must precede
 * setStrength, and shape, input size, strength and drawer must all be set before render.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.filter.GlFilter;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.bezier.PointMath;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

/*
 * Warps the input through a triangle mesh built from the shape's contours.
 * The drawer renders the input into an offscreen frame; the base rectangles are drawn in one pass,
 * then each contour is drawn in its own pass.
 */
public class MeshWarpFilter extends GlFilter {
    /**
     * Read again on every render, so edits to the shape's fields show up in the next frame.
     */
    private MeshShape shape;
    private BodyShaper drawer;
    /**
     * Derived in setStrength; for positive inputs it is below 1 in horizontal mode (the band
     * narrows) and above 1 in vertical mode (the band grows), while 1 keeps the size.
     */
    private float strength;

    /**
     * outputSize is recomputed by each build*Mesh call from inputSize, the band edges and
     * strength.
     */
    private Size inputSize;
    private Size outputSize;
    /**
     * Ping-pong targets: render swaps the two references before each contour pass, so after the
     * last pass secondaryTexture holds the result.
     */
    private GlOffscreenFrame primaryTexture = new GlOffscreenFrame();
    private GlOffscreenFrame secondaryTexture = new GlOffscreenFrame();

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private IntBuffer indexBuffer;
    /**
     * vertices holds output positions and texCoords holds sampling positions, both as x,y pairs in
     * 0..1 space; vertexCount counts pairs and indexCount counts indices, three per triangle.
     */
    private float[] vertices;
    private float[] texCoords;
    private int[] indices;
    private int vertexCount;
    private int indexCount;

    public MeshWarpFilter() {
        // The fragment shader samples the input at the interpolated coordinate and does nothing
        // else, so all displacement comes from where the vertices are placed.
        super(decode("e0eead2d5ba8bf7ced31f2aa69865cec"),
                "precision highp float;\n" +
                        "varying vec2 textureCoordinate;" +
                        "uniform sampler2D inputImageTexture;" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}", true);
    }

    /**
     * New direct buffers are made only when the array length changed; otherwise the existing
     * buffer is cleared, refilled and rewound to position 0 so GL reads from the start. Reuse
     * depends on the caller passing true whenever the lengths differ, since put into a smaller
     * buffer throws.
     */
    private void uploadBuffers(boolean verticesChanged, boolean indicesChanged) {
        if (vertexBuffer == null || verticesChanged) {
            vertexBuffer = GlUtils.createFloatBuffer(vertices);
        }
        else {
            vertexBuffer.clear();
            vertexBuffer.put(vertices).position(0);
        }

        if (texCoordBuffer == null || verticesChanged) {
            texCoordBuffer = GlUtils.createFloatBuffer(texCoords);
        }
        else {
            texCoordBuffer.clear();
            texCoordBuffer.put(texCoords).position(0);
        }

        if (indexBuffer == null || indicesChanged) {
            indexBuffer = GlUtils.createIntBuffer(indices);
        }
        else {
            indexBuffer.clear();
            indexBuffer.put(indices).position(0);
        }
    }

    /**
     * Writes into scales[i] how much the boxes of other contours cover contour i: the largest
     * overlap width over its own width, or the largest overlap height over its own height,
     * whichever ratio is smaller. With one contour, or no overlaps, the result is 0 for any box of
     * positive size.
     */
    private void computeScales(float[] scales, List<List<PointF>> expandedContours) {
        int count = expandedContours.size();
        RectF[] rects = new RectF[count];

        // Compute the rectangular bounds of the contours

        for (int index = 0; index < count; index++) {
            // Starting from an inverted box assumes points lie in 0..1; an empty contour keeps
            // left 1 and right 0, which gives a negative width.
            float left = 1.0f;
            float top = 1.0f;
            float right = 0.0f;
            float bottom = 0.0f;
            for (PointF point : expandedContours.get(index)) {
                left = Math.min(left, point.x);
                top = Math.min(top, point.y);
                right = Math.max(right, point.x);
                bottom = Math.max(bottom, point.y);
            }

            rects[index] = new RectF(left, top, right, bottom);
        }

        // For each contour, the largest overlap with another contour relative to its own bounds

        for (int i = 0; i < count; i++) {
            float maxWidth = 0;
            float maxHeight = 0;
            for (int j = 0; j < count; j++) {
                if (i == j) continue;
                RectF intersection = intersect(rects[i], rects[j]);
                // Width and height maxima are tracked separately, so they may come from different
                // neighbours. Example: box (0.2,0.2,0.6,0.6) against (0.5,0.3,0.9,0.7) overlaps in
                // (0.5,0.3,0.6,0.6), giving 0.1/0.4 = 0.25 and 0.3/0.4 = 0.75, so the scale is
                // 0.25.
                maxWidth = Math.max(maxWidth, intersection.width());
                maxHeight = Math.max(maxHeight, intersection.height());
            }

            scales[i] = Math.min(maxWidth / rects[i].width(), maxHeight / rects[i].height());
        }
    }

    /**
     * For each of the first handleCount handles, builds a new list with every contour point passed
     * through PointMath.scale with the center and 1.3; the shape's own lists are left unchanged.
     * The result feeds only the overlap scales and the notch ring.
     */
    private List<List<PointF>> buildContours() {
        List<List<PointF>> expandedContours = new ArrayList<List<PointF>>();
        for (int i = 0; i < shape.handleCount; i++) {
            PointF center = shape.centers.get(i);      // 中心点
            List<PointF> contour = shape.contours.get(i); // 轮廓线
            List<PointF> newContour = new ArrayList<PointF>();

            // Expand the contour
            for (int j = 0; j < contour.size(); j++) {
                PointF source = contour.get(j);
                float ratio = 1.3f;
                PointF target = PointMath.scale(center, source, ratio);
                newContour.add(target);
            }

            expandedContours.add(newContour);
        }
        return expandedContours;
    }

    /**
     * Largest size with the source's aspect ratio that fits inside fit: a 6000×3000 source in a
     * 4096×4096 box has ratio 2 > 1 and gives 4096×2048, while a 3000×6000 source gives 2048×4096.
     */
    private Size fitSize(Size source, RectF fit) {
        float outputRatio = (float)(source.width / source.height);
        float fitRatio = fit.width() / fit.height();
        Size result;

        if (outputRatio > fitRatio) {
            result = new Size(fit.width(), fit.width() / outputRatio);
        }
        else {
            result = new Size(fit.height() * outputRatio, fit.height());
        }

        return result;
    }

    /*
     * Rebuilds the mesh for the current shape and strength.
     */
    private void updateMesh() {
        // Both builders produce the same vertex and triangle order, so the index offsets used in
        // render hold for either axis.
        if (shape.vertical) buildVerticalMesh(); // 垂直
        else buildHorizontalMesh();
    }

    // 构建水平网格
    private void buildHorizontalMesh() {
        // The mesh has the following structure:
        //     base vertices               (= 8)
        //     for each handle:
        //         center vertex           (= 1)
        //         contour vertices        (= 1 per contour point)
        //         notch vertices          (= 1 per contour point)

        List<List<PointF>> expandedContours = buildContours();
        float[] scales = new float[shape.handleCount];
        computeScales(scales, expandedContours);

        float left = shape.left;
        float right = shape.right;
        float width = (float) inputSize.width;
        float height = (float) inputSize.height;        // 初始尺寸

        //region Compute the required size of the vertex arrays

        int requiredVertexCount = 8;
        // Needs 8 base vertices plus, per contour, one center and two rings of contour.size()
        // points; one handle with 4 points needs 8 + 1 + 8 = 17 vertices.
        for (List<PointF> contour : shape.contours) {
            requiredVertexCount += 1 + contour.size() * 2; // 中心+轮廓线顶点
        }

        boolean recreateBuffers = false;
        // Arrays are reallocated only when the vertex count changes; otherwise they are
        // overwritten in place and the buffers refilled.
        if (vertices == null || requiredVertexCount != vertexCount) {
            vertexCount = requiredVertexCount;
            vertices = new float[vertexCount * 2];      // *2 -> x, y
            texCoords = new float[vertexCount * 2];
            recreateBuffers = true;
        }

        //endregion

        //region Fill in the texture coordinates array

        float delta = (right - left) * width * (1 - strength);
        // Example: left 0.3, right 0.7, width 1000 and strength 0.9 give delta 0.4 × 1000 × 0.1 =
        // 40 and newWidth 960. Then texLeft = 300/960 = 0.3125 and texRight = 1 − 300/960 =
        // 0.6875, so each side strip keeps its 300 px and the band goes from 400 px to 360 px.
        float newWidth = width - delta;
        outputSize = new Size(newWidth, height);

        float texLeft = left * width / newWidth;
        float texRight = 1 - (1 - right) * width / newWidth;

        // Maps an x in the source band [left, right] linearly onto [texLeft, texRight], the band's
        // place in the output; equal left and right make this divide by zero.
        class TextureRemapper {
            public float map(float x) {
                return texLeft + ((x - left) / (right - left)) * (texRight - texLeft);
            }
        }

        TextureRemapper mapTex = new TextureRemapper();

        // texCoords is filled completely before vertices, because the vertex loop below reads
        // center and contour entries back from it by index.
        int vertexIndex = 0;

        // Base vertices
        setVertex(texCoords, vertexIndex++, 0.0f, 0.0f);
        setVertex(texCoords, vertexIndex++, 1.0f, 0.0f);
        setVertex(texCoords, vertexIndex++, 0.0f, 1.0f);
        setVertex(texCoords, vertexIndex++, 1.0f, 1.0f);
        // Vertices 4 to 7 sample the band edges in the source, but are placed at texLeft and
        // texRight in the output, so the side strips are resampled and the middle strip is
        // stretched.
        setVertex(texCoords, vertexIndex++, left, 0.0f);
        setVertex(texCoords, vertexIndex++, right, 0.0f);
        setVertex(texCoords, vertexIndex++, left, 1.0f);
        setVertex(texCoords, vertexIndex++, right, 1.0f);

        for (int i = 0; i < shape.handleCount; i++) {
            PointF center = shape.centers.get(i);
            List<PointF> contour = shape.contours.get(i);
            List<PointF> expandedContour = expandedContours.get(i);

            // Center vertex
            setVertex(texCoords, vertexIndex++, mapTex.map(center.x), center.y);

            for (int j = 0; j < contour.size(); j++) {
                PointF point = contour.get(j);
                setVertex(texCoords, vertexIndex++, mapTex.map(point.x), point.y);
            }

            // Notch vertices
            // 0 到 0.25 映射到 1.0 到 1.50
            float vScale = PointMath.clamp(scales[i], 0.0f, 0.25f);
            float notchScale = 1.0f + 0.5f * (vScale / 0.25f);
            // Notch points skip mapTex and later get the same value as position, so this outer
            // ring stays fixed and ties the moved contour back to the surrounding image.
            for (int j = 0; j < expandedContour.size(); j++) {
                PointF point = PointMath.scale(center, expandedContour.get(j), notchScale);
                setVertex(texCoords, vertexIndex++, point.x, point.y);
            }
        }

        vertexIndex = 0;

        // Base vertices
        setVertex(vertices, vertexIndex++, 0.0f, 0.0f);
        setVertex(vertices, vertexIndex++, 1.0f, 0.0f);
        setVertex(vertices, vertexIndex++, 0.0f, 1.0f);
        setVertex(vertices, vertexIndex++, 1.0f, 1.0f);
        setVertex(vertices, vertexIndex++, texLeft, 0.0f); //变化点
        setVertex(vertices, vertexIndex++, texRight, 0.0f);//变化点
        setVertex(vertices, vertexIndex++, texLeft, 1.0f);//变化点
        setVertex(vertices, vertexIndex++, texRight, 1.0f);//变化点

        for (int i = 0; i < shape.handleCount; i++) {
            List<PointF> contour = shape.contours.get(i);       // 轮廓线

            int center_index = vertexIndex * 2;
            // Reads back the center's texture coordinate so the center vertex keeps its place.
            PointF center = new PointF(texCoords[center_index + 0], texCoords[center_index + 1]);
            setVertex(vertices, vertexIndex++, center.x, center.y);

            // With strength 0.9, scaleA is 0.95 and scaleB is 0.95 / 0.9 ≈ 1.056; scaleB is the x
            // factor and scaleA the y factor. A strength of 0 makes scaleB infinite.
            float scaleA = (strength - 1.0f) * 0.5f + 1.0f;
            float scaleB = scaleA / strength;
            for (int j = 0; j < contour.size(); j++) {
                float x = PointMath.lerp(center.x, texCoords[vertexIndex * 2], scaleB); //插值求新坐标x
                float y = PointMath.lerp(center.y, texCoords[vertexIndex * 2 + 1], scaleA);//插值求新坐标y
                setVertex(vertices, vertexIndex++, x, y);
            }

            // Notch vertices
            for (int j = 0; j < contour.size(); j++) {
                float x = texCoords[vertexIndex * 2];
                float y = texCoords[vertexIndex * 2 + 1];
                setVertex(vertices, vertexIndex++, x, y);
            }
        }

        //endregion

        //region Fill in the indices array

        int requiredIndexCount = 6;
        // Counts triangles: 6 base triangles, plus 2 for the full rectangle and 3 per point for
        // each contour. One handle with 4 points gives 6 + 2 + 12 = 20 triangles, or 60 indices.
        for (List<PointF> contour : shape.contours) {
            requiredIndexCount += 2 + 3 * contour.size(); // 中心点：+2， 轮廓线：+3*长度
        }

        // indicesChanged only tracks the length; the array itself is rebuilt on every call.
        boolean indicesChanged = indexCount != requiredIndexCount * 3;
        indexCount = requiredIndexCount * 3;
        indices = new int[indexCount];

        // Triangles:
        //     left, right and middle strips
        //     for each shape handle
        //         the full rectangle
        //         for each contour segment
        //             two triangles between contour and notch
        //             one triangle from the center
        int triangleIndex = 0;

        // The left strip uses vertices 0, 2, 4, 6, the right strip 1, 3, 5, 7 and the band 4 to 7.
        // Together they form the first 18 indices, which render draws in its first pass.
        setTriangle(indices, triangleIndex++, 0, 4, 2); // 左 0，4，2
        setTriangle(indices, triangleIndex++, 4, 2, 6); // 左 4，2，6
        setTriangle(indices, triangleIndex++, 5, 1, 7); // 右 5，1，7
        setTriangle(indices, triangleIndex++, 1, 7, 3); // 右 1，7，3
        setTriangle(indices, triangleIndex++, 4, 5, 6); // 中
        setTriangle(indices, triangleIndex++, 5, 6, 7); // 中

        int firstVertex = 8; // 按轮廓线分，从这个点开始

        for (int i = 0; i < shape.handleCount; i++) {
            // Full rectangle
            setTriangle(indices, triangleIndex++, 0, 1, 2);
            setTriangle(indices, triangleIndex++, 1, 2, 3);

            List<PointF> contour = shape.contours.get(i);

            // Mesh and notch vertices
            int firstMeshVertex = firstVertex + 1;
            int firstNotchVertex = firstVertex + 1 + contour.size();
            int meshVertex = firstMeshVertex;
            int notchVertex = firstNotchVertex;

            for (int j = 0; j < contour.size(); j++) {
                int nextMeshVertex = meshVertex + 1; // 按顺序+1
                int nextNotchVertex = notchVertex + 1;

                // 如果在结尾，和起点相连
                if (nextMeshVertex == firstNotchVertex) {
                    nextMeshVertex = firstMeshVertex;
                    nextNotchVertex = firstNotchVertex;
                }

                // Two triangles fill the quad between the contour and notch rings; the third fans
                // out from the center.
                setTriangle(indices, triangleIndex++, meshVertex, nextMeshVertex, notchVertex);
                setTriangle(indices, triangleIndex++, nextMeshVertex, notchVertex, nextNotchVertex);
                setTriangle(indices, triangleIndex++, firstVertex, meshVertex, nextMeshVertex);

                meshVertex = nextMeshVertex;
                notchVertex = nextNotchVertex;
            }

            // Skips this handle's center and both rings to reach the next handle's center.
            firstVertex += 1 + 2 * contour.size(); // 偏移+1, 2 * 轮廓顶点数
        }

        //endregion

        uploadBuffers(recreateBuffers, indicesChanged);
    }

    /**
     * Mirrors buildHorizontalMesh along y: the band is [top, bottom] and the side strips become
     * top and bottom strips. For contour vertices scaleA drives x and scaleB drives y, the reverse
     * of the horizontal pairing.
     */
    private void buildVerticalMesh() {
        // The mesh has the following structure:
        //     base vertices               (= 8)
        //     for each handle:
        //         center vertex           (= 1)
        //         contour vertices        (= 1 per contour point)
        //         notch vertices          (= 1 per contour point)

        List<List<PointF>> expandedContours = buildContours();
        float[] scales = new float[shape.handleCount];
        computeScales(scales, expandedContours);

        float top = shape.top;
        float bottom = shape.bottom;
        float width = (float) inputSize.width;
        float height = (float) inputSize.height;

        //region Compute the required size of the vertex arrays

        int requiredVertexCount = 8;
        for (List<PointF> contour : shape.contours) {
            requiredVertexCount += 1 + contour.size() * 2;
        }

        boolean recreateBuffers = false;
        if (vertices == null || requiredVertexCount != vertexCount) {
            vertexCount = requiredVertexCount;
            vertices = new float[vertexCount * 2];
            texCoords = new float[vertexCount * 2];
            recreateBuffers = true;
        }

        //endregion

        //region Fill in the texture coordinates array

        float delta = (bottom - top) * height * (1 - strength);
        // Example: top 0.2, bottom 0.6, height 1000 and strength 1.1 give delta 0.4 × 1000 × −0.1
        // = −40, so newHeight is 1040. Then texTop = 200/1040 ≈ 0.192 and texBottom = 1 − 400/1040
        // ≈ 0.615, and the band grows from 400 px to 440 px.
        float newHeight = height - delta;
        outputSize = new Size(width, newHeight);

        float texTop = top * height / newHeight;
        float texBottom = 1 - (1 - bottom) * height / newHeight;

        class TextureRemapper {
            public float map(float y) {
                return texTop + ((y - top) / (bottom - top)) * (texBottom - texTop);
            }
        }

        TextureRemapper mapTex = new TextureRemapper();

        int vertexIndex = 0;

        // Base vertices
        setVertex(texCoords, vertexIndex++, 0.0f, 0.0f);
        setVertex(texCoords, vertexIndex++, 1.0f, 0.0f);
        setVertex(texCoords, vertexIndex++, 0.0f, 1.0f);
        setVertex(texCoords, vertexIndex++, 1.0f, 1.0f);
        setVertex(texCoords, vertexIndex++, 0.0f, top);
        setVertex(texCoords, vertexIndex++, 1.0f, top);
        setVertex(texCoords, vertexIndex++, 0.0f, bottom);
        setVertex(texCoords, vertexIndex++, 1.0f, bottom);

        for (int i = 0; i < shape.handleCount; i++) {
            PointF center = shape.centers.get(i);
            List<PointF> contour = shape.contours.get(i);
            List<PointF> expandedContour = expandedContours.get(i);

            // Center vertex
            setVertex(texCoords, vertexIndex++, center.x, mapTex.map(center.y));

            for (int j = 0; j < contour.size(); j++) {
                PointF point = contour.get(j);
                setVertex(texCoords, vertexIndex++, point.x, mapTex.map(point.y));
            }

            // Notch vertices
            float vScale = PointMath.clamp(scales[i], 0.0f, 0.25f);
            float notchScale = 1.0f + 0.5f * (vScale / 0.25f);
            for (int j = 0; j < expandedContour.size(); j++) {
                PointF point = PointMath.scale(center, expandedContour.get(j), notchScale);
                setVertex(texCoords, vertexIndex++, point.x, point.y);
            }
        }

        vertexIndex = 0;

        // Base vertices
        setVertex(vertices, vertexIndex++, 0.0f, 0.0f);
        setVertex(vertices, vertexIndex++, 1.0f, 0.0f);
        setVertex(vertices, vertexIndex++, 0.0f, 1.0f);
        setVertex(vertices, vertexIndex++, 1.0f, 1.0f);
        setVertex(vertices, vertexIndex++, 0.0f, texTop);
        setVertex(vertices, vertexIndex++, 1.0f, texTop);
        setVertex(vertices, vertexIndex++, 0.0f, texBottom);
        setVertex(vertices, vertexIndex++, 1.0f, texBottom);

        for (int i = 0; i < shape.handleCount; i++) {
            List<PointF> contour = shape.contours.get(i);

            float contourCenterX = texCoords[vertexIndex * 2];
            float contourCenterY = texCoords[vertexIndex * 2 + 1];

            // Center vertex
            setVertex(vertices, vertexIndex++, contourCenterX, contourCenterY);

            // With strength 1.1, scaleA is 1.05 and scaleB is 1.05 / 1.1 ≈ 0.955.
            float scaleA = (strength - 1.0f) * 0.5f + 1.0f;
            float scaleB = scaleA / strength;
            for (int j = 0; j < contour.size(); j++) {
                float x = PointMath.lerp(contourCenterX, texCoords[vertexIndex * 2], scaleA);
                float y = PointMath.lerp(contourCenterY, texCoords[vertexIndex * 2 + 1], scaleB);
                setVertex(vertices, vertexIndex++, x, y); // 新的位置
            }

            // Notch vertices
            for (int j = 0; j < contour.size(); j++) {
                float x = texCoords[vertexIndex * 2];
                float y = texCoords[vertexIndex * 2 + 1];
                setVertex(vertices, vertexIndex++, x, y);
            }
        }

        //endregion

        //region Fill in the indices array

        int requiredIndexCount = 6;
        for (List<PointF> contour : shape.contours) {
            requiredIndexCount += 2 + 3 * contour.size();
        }

        boolean indicesChanged = indexCount != requiredIndexCount * 3;
        indexCount = requiredIndexCount * 3;
        indices = new int[indexCount];

        // Triangles:
        //     top, bottom and middle strips
        //     for each shape handle
        //         the full rectangle
        //         for each contour segment
        //             two triangles between contour and notch
        //             one triangle from the center

        int triangleIndex = 0;

        // The top strip uses vertices 0, 1, 4, 5, the bottom strip 2, 3, 6, 7 and the band 4 to 7.
        setTriangle(indices, triangleIndex++, 0, 1, 4); // 上
        setTriangle(indices, triangleIndex++, 1, 4, 5); // 上
        setTriangle(indices, triangleIndex++, 6, 7, 2); // 下
        setTriangle(indices, triangleIndex++, 7, 2, 3); // 下
        setTriangle(indices, triangleIndex++, 4, 5, 6); // 中
        setTriangle(indices, triangleIndex++, 5, 6, 7); // 中

        int firstVertex = 8;

        for (int i = 0; i < shape.handleCount; i++) {
            // Full rectangle
            setTriangle(indices, triangleIndex++, 0, 1, 2);
            setTriangle(indices, triangleIndex++, 1, 2, 3);

            List<PointF> contour = shape.contours.get(i);

            // Mesh and notch vertices
            int firstMeshVertex = firstVertex + 1;
            int firstNotchVertex = firstVertex + 1 + contour.size();
            int meshVertex = firstMeshVertex;
            int notchVertex = firstNotchVertex;

            for (int j = 0; j < contour.size(); j++) {
                int nextMeshVertex = meshVertex + 1;
                int nextNotchVertex = notchVertex + 1;

                if (nextMeshVertex == firstNotchVertex) {
                    nextMeshVertex = firstMeshVertex;
                    nextNotchVertex = firstNotchVertex;
                }

                setTriangle(indices, triangleIndex++, meshVertex, nextMeshVertex, notchVertex);
                setTriangle(indices, triangleIndex++, nextMeshVertex, notchVertex, nextNotchVertex);
                setTriangle(indices, triangleIndex++, firstVertex, meshVertex, nextMeshVertex);

                meshVertex = nextMeshVertex;
                notchVertex = nextNotchVertex;
            }

            firstVertex += 1 + 2 * contour.size();
        }

        //endregion

        uploadBuffers(recreateBuffers, indicesChanged);
    }

    /**
     * Returns the overlap of two rectangles, or an all-zero RectF when they only touch or do not
     * meet, so its width and height are then 0.
     */
    private RectF intersect(RectF rect0, RectF rect1) {
        RectF result;

        float left = Math.max(rect0.left, rect1.left);
        float top = Math.max(rect0.top, rect1.top);
        float right = Math.min(rect0.right, rect1.right);
        float bottom = Math.min(rect0.bottom, rect1.bottom);

        if (left < right && top < bottom) {
            result = new RectF(left, top, right, bottom);
        }
        else {
            result = new RectF();
        }

        return result;
    }

    // indices holds {first index, index count} of the triangles to draw
    private void drawPass(GlOffscreenFrame source, GlOffscreenFrame target, Size outputSize, int[] indices) {
        // Sizes target to outputSize, clears it to transparent and draws indices[1] indices,
        // starting at index indices[0] of the shared buffers, while sampling source. Index data
        // goes into a new element buffer that is deleted again at the end of every call. The draw
        // offset is in bytes, hence × 4 for 32-bit ints.
        GLES20.glUseProgram(program);

        target.setSize((int) outputSize.width, (int) outputSize.height);
        GLES20.glViewport(0, 0, (int) outputSize.width, (int) outputSize.height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        setTexture("inputImageTexture", source.getTexture(), 0);

        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        int textureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(textureCoordinate, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(textureCoordinate);

        int[] vbo = new int[1];
        GLES20.glGenBuffers(1, vbo, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 4, indexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices[1], GLES20.GL_UNSIGNED_INT, indices[0] * 4);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordinate);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDeleteBuffers(1, vbo, 0);

        GLES20.glUseProgram(0);

        target.unbind();
    }

    /**
     * Writes pair number index into slots 2·index and 2·index + 1.
     */
    private void setVertex(float[] array, int index, float x, float y) {
        array[index * 2 + 0] = x;
        array[index * 2 + 1] = y;
    }

    /**
     * Writes triangle number index into slots 3·index to 3·index + 2.
     */
    private void setTriangle(int[] array, int index, int v0, int v1, int v2) {
        array[index * 3 + 0] = v0;
        array[index * 3 + 1] = v1;
        array[index * 3 + 2] = v2;
    }

    public void setInputSize(Size inputSize) {
        this.inputSize = inputSize;
    }

    /**
     * Must be called before setStrength, which reads shape.vertical.
     */
    public void setShape(MeshShape shape) {
        this.shape = shape;
    }

    public void setStrength(float strength) {
        // Input 1 gives 1.1 in vertical mode and 0.9 in horizontal mode; input 0 gives 1, which
        // leaves the size unchanged.
        if (shape.vertical) this.strength = 1.0f + strength * 0.1f;
        else this.strength = 1.0f - strength * 0.1f;
    }

    public void setDrawer(BodyShaper drawer) {
        this.drawer = drawer;
    }

    @Override
    public void release() {
        super.release();
        // The frames are released and dropped here, while the superclass release handles its own
        // resources.
        if (primaryTexture != null) {
            primaryTexture.release();
            primaryTexture = null;
        }
        if (secondaryTexture != null) {
            secondaryTexture.release();
            secondaryTexture = null;
        }
    }

    /**
     * Returns the size from the last updateMesh, before the 4096 cap that render applies to its
     * own drawing.
     */
    public Size getOutputSize() {
        return outputSize;
    }

    public int render(int originTexture) {
        // Rebuilds the mesh and buffers on every call, so shape or strength changes take effect at
        // once.
        updateMesh();
        Size outputSize = this.outputSize;

        float width = (float) outputSize.width;
        float height = (float) outputSize.height;
        // Caps the drawn size so neither side exceeds 4096 while keeping the aspect ratio;
        // this.outputSize keeps the uncapped value.
        if (Math.max(width, height) > 4096) outputSize = fitSize(new Size(width, height), new RectF(0, 0, 4096, 4096));

        primaryTexture.setSize((int) outputSize.width, (int) outputSize.height);
        GLES20.glViewport(0, 0, (int) outputSize.width, (int) outputSize.height);

        // The drawer draws the original texture while primaryTexture is sized to the output, which
        // gives the first pass its source.
        drawer.draw(originTexture, null, null); // 传原始的纹理, 然后画出来
        primaryTexture.unbind(); //解除绑定

        //第一遍
        drawPass(primaryTexture, secondaryTexture, outputSize, new int[] { 0, 18 });

        // 18 = 6 base triangles × 3 indices, the start of the first handle's range.
        int indexOffset = 18;

        for (int i = 0; i < shape.contours.size(); i++) {
            // Must match the per-handle count used when the index array was built: 2 + 3 triangles
            // per contour point, times 3 indices.
            int requiredIndexCount = (2 + 3 * shape.contours.get(i).size()) * 3;
            // Swaps first, so the previous target becomes this pass's source.
            GlOffscreenFrame temp = primaryTexture;
            primaryTexture = secondaryTexture;
            secondaryTexture = temp;
            drawPass(primaryTexture, secondaryTexture, outputSize, new int[] { indexOffset, requiredIndexCount });

            indexOffset += requiredIndexCount;
        }

        // secondaryTexture was the target of the last pass; with no contours it holds the base
        // pass output.
        return secondaryTexture.getTexture();
    }
}
