/*
 * Turns two arrays of slider values, one for the left side and one for the right, into signed
 * strengths on three warp helpers; both arrays are indexed by FaceReshapeType ordinals. update
 * builds a mesh from the bezier parameters and hands it to faceParams and eyeParams. It then
 * copies each slider into per-side fields and rescales it around 0.5. refresh runs the eye mesh
 * update and the face warp, and runs warpParams only when it reports a strength. update never
 * calls refresh itself, so new values take effect only after a later refresh call.
 */
package com.calvinia.muscle.editor.bezier;

import com.calvinia.muscle.editor.geometry.FaceReshapeType;

/**
 * The float[2] fields keep the last loaded raw values, with index 0 for the left side and index 1
 * for the right. They persist between calls and are overwritten only by a successful applyValues.
 */
public class FaceReshaper {

    // 下面是所有美型的数据结构
    private float[] shave      = new float[2];
    private float[] jawbone    = new float[2];
    private float[] narrow     = new float[2];
    private float[] chin       = new float[2];
    private float[] cheekbone  = new float[2];
    private float[] vShape     = new float[2];
    private float[] hairline   = new float[2];
    private float[] forehead   = new float[2];
    private float[] slim       = new float[2];

    private float[] eyeEnlarge = new float[2];
    private float[] eyeWidth   = new float[2];
    private float[] eyeHeight  = new float[2];
    private float[] eyeDistance= new float[2];
    private float[] eyeAngle   = new float[2];
    private float[] eyePosition= new float[2];

    private float[] lipsSize       = new float[2];
    private float[] lipsWidth      = new float[2];
    private float[] lipsHeight     = new float[2];
    private float[] lipsSmile      = new float[2];
    private float[] lipsLower      = new float[2];
    private float[] lipsUpper      = new float[2];

    private float[] eyebrowThick   = new float[2];
    private float[] eyebrowLift    = new float[2];
    private float[] eyebrowShape   = new float[2];
    private float[] eyebrowTilt    = new float[2];
    private float[] eyebrowRaise   = new float[2];
    private float[] eyebrowLength  = new float[2];

    private float philtrum;    // 人中长短，这个特殊，独立出来

    public final MuscleWarper faceParams = new MuscleWarper();
    public final BodyWarper warpParams   = new BodyWarper();
    public final BodyShapeMesh eyeParams = new BodyShapeMesh();

    /**
     * Runs loadShape for both sides, then loadSide for both sides, then reads philtrum. philtrum
     * comes only from leftValues, so the philtrum entry in rightValues is never read.
     */
    private void loadValues(int shapeType, float[] leftValues, float[] rightValues) {
        loadShape(shapeType, 0, leftValues);
        loadShape(shapeType, 1, rightValues);
        loadSide(0, leftValues);
        loadSide(1, rightValues);

        philtrum   = leftValues[FaceReshapeType.RESHAPE_TYPE_NOSE_PHILTRUM.ordinal()];
    }

    /**
     * Copies one side's sliders by enum ordinal with no length check. An array shorter than the
     * largest ordinal read here throws ArrayIndexOutOfBoundsException.
     */
    private void loadSide(int side, float[] values) {
        shave[side]         = values[FaceReshapeType.RESHAPE_TYPE_FACE_SHAVE.ordinal()];
        jawbone[side]       = values[FaceReshapeType.RESHAPE_TYPE_FACE_JAWBONE.ordinal()];
        narrow[side]        = values[FaceReshapeType.RESHAPE_TYPE_FACE_NARROW.ordinal()];
        chin[side]          = values[FaceReshapeType.RESHAPE_TYPE_FACE_CHIN.ordinal()];
        cheekbone[side]     = values[FaceReshapeType.RESHAPE_TYPE_FACE_CHEEKBONE.ordinal()];
        vShape[side]        = values[FaceReshapeType.RESHAPE_TYPE_FACE_V.ordinal()];
        hairline[side]      = values[FaceReshapeType.RESHAPE_TYPE_FACE_HAIRLINE.ordinal()];
        forehead[side]      = values[FaceReshapeType.RESHAPE_TYPE_FACE_FOREHEAD.ordinal()];
        slim[side]          = values[FaceReshapeType.RESHAPE_TYPE_FACE_SLIM.ordinal()];
        eyeEnlarge[side]  = values[FaceReshapeType.RESHAPE_TYPE_EYE_ENLARGE.ordinal()];
        eyeWidth[side]    = values[FaceReshapeType.RESHAPE_TYPE_EYE_WIDTH.ordinal()];
        eyeHeight[side]   = values[FaceReshapeType.RESHAPE_TYPE_EYE_HEIGHT.ordinal()];
        eyeDistance[side] = values[FaceReshapeType.RESHAPE_TYPE_EYE_DISTANCE.ordinal()];
        eyeAngle[side]    = values[FaceReshapeType.RESHAPE_TYPE_EYE_ANGLE.ordinal()];
        eyePosition[side] = values[FaceReshapeType.RESHAPE_TYPE_EYE_POSITION.ordinal()];
        lipsSize[side]   = values[FaceReshapeType.RESHAPE_TYPE_LIPS_SIZE.ordinal()];
        lipsWidth[side]  = values[FaceReshapeType.RESHAPE_TYPE_LIPS_WIDTH.ordinal()];
        lipsHeight[side] = values[FaceReshapeType.RESHAPE_TYPE_LIPS_HEIGHT.ordinal()];
        lipsSmile[side]  = values[FaceReshapeType.RESHAPE_TYPE_LIPS_SMILE.ordinal()];
        lipsLower[side]  = values[FaceReshapeType.RESHAPE_TYPE_LIPS_LOWER.ordinal()];
        lipsUpper[side]  = values[FaceReshapeType.RESHAPE_TYPE_LIPS_UPPER.ordinal()];
        eyebrowThick[side]   = values[FaceReshapeType.RESHAPE_TYPE_EYEBROW_THICK.ordinal()];
        eyebrowLift[side]    = values[FaceReshapeType.RESHAPE_TYPE_EYEBROW_LIFT.ordinal()];
        eyebrowShape[side]   = values[FaceReshapeType.RESHAPE_TYPE_EYEBROW_SHAPE.ordinal()];
        eyebrowTilt[side]    = values[FaceReshapeType.RESHAPE_TYPE_EYEBROW_TILT.ordinal()];
        eyebrowRaise[side]   = values[FaceReshapeType.RESHAPE_TYPE_EYEBROW_RAISE.ordinal()];
        eyebrowLength[side]  = values[FaceReshapeType.RESHAPE_TYPE_EYEBROW_LENGTH.ordinal()];
    }

    /**
     * Maps each raw slider v to (v - 0.5) * 2. So 0.5 gives 0, 0.75 gives 0.5, 0 gives -1 and 1
     * gives 1; a 0..1 slider spans -1..1 with 0.5 as no change.
     */
    private void normalizeSide(int side) {
        // Shave uses a factor of 1.0 rather than 2.0, so 0.75 gives 0.25 and a 0..1 slider spans
        // only -0.5..0.5.
        faceParams.lateralStrengths[side]        = (shave[side]         - 0.5f) * 1.0f;
        faceParams.ribStrengths[side]            = (jawbone[side]       - 0.5f) * 2.0f;
        faceParams.abdomenStrengths[side]        = (narrow[side]        - 0.5f) * 2.0f;
        faceParams.pectoralStrengths[side]       = (chin[side]          - 0.5f) * 2.0f;
        faceParams.jawStrengths[side]          = (cheekbone[side]     - 0.5f) * 2.0f;
        faceParams.neckStrengths[side]           = (vShape[side]        - 0.5f) * 2.0f;
        faceParams.buttockStrengths[side]        = (hairline[side]      - 0.5f) * 2.0f;
        faceParams.waistLineStrengths[side]      = (forehead[side]      - 0.5f) * 2.0f;
        faceParams.cheekStrengths[side]         = (slim[side]         - 0.5f) * 2.0f;

        faceParams.chestStrengths[side]          = (lipsSize[side]      - 0.5f) * 2.0f;
        faceParams.shoulderStrengths[side]       = (lipsWidth[side]     - 0.5f) * 2.0f;
        faceParams.hipStrengths[side]            = (lipsHeight[side]    - 0.5f) * 2.0f;
        faceParams.legStrengths[side]            = (lipsSmile[side]   - 0.5f) * 2.0f;
        faceParams.lowerLipStrengths[side]       = (lipsLower[side]   - 0.5f) * 2.0f;
        faceParams.armStrengths[side]            = (lipsUpper[side]  - 0.5f) * 2.0f;

        // Eye and eyebrow sliders get the same rescaling but are written to eyeParams instead of
        // faceParams.
        eyeParams.shoulderAdjust[side] = (eyeEnlarge[side]  - 0.5f) * 2.0f;
        eyeParams.waistAdjust[side]    = (eyeHeight[side]  - 0.5f) * 2.0f;
        eyeParams.chestAdjust[side]    = (eyeDistance[side]- 0.5f) * 2.0f;
        eyeParams.twistAdjust[side]    = (eyeAngle[side]   - 0.5f) * 2.0f;
        eyeParams.stretchAdjust[side]  = (eyePosition[side]- 0.5f) * 2.0f;

        eyeParams.bustAdjust[side]  = (eyebrowThick[side] - 0.5f) * 2.0f;
        eyeParams.calfAdjust[side]  = (eyebrowLift[side]  - 0.5f) * 2.0f;
        eyeParams.hipAdjust[side]   = (eyebrowShape[side] - 0.5f) * 2.0f;
        eyeParams.buttockAdjust[side]= (eyebrowTilt[side]   - 0.5f) * 2.0f;
        eyeParams.armAdjust[side]   = (eyebrowRaise[side]   - 0.5f) * 2.0f;
        eyeParams.legAdjust[side]   = (eyebrowLength[side]  - 0.5f) * 2.0f;
    }

    /**
     * If either array is null, nothing is loaded. The fields and helper strengths then keep what
     * the previous call set, while update has still rebuilt the mesh.
     */
    private void applyValues(int shapeType, float[] leftValues, float[] rightValues) {
        if (leftValues == null || rightValues == null) {
            return;
        }
        loadValues(shapeType, leftValues, rightValues);
        // Normalizing runs only after loadValues has filled both sides, so each side reads values
        // from the same call.
        normalizeSide(0);
        normalizeSide(1);

        // philtrum gets the same rescaling and becomes the single warpParams strength, which
        // refresh checks before running that warp.
        warpParams.strength = (philtrum - 0.5f) * 2.0f;
    }

    /**
     * values[shapeType] is read before the type check. So shapeType must be a valid index into
     * values even when it is not one of the shape types.
     */
    private void loadShape(int shapeType, int side, float[] values) {
        float strength = values[shapeType];
        int shapeIndex;
        // Maps the five shape ordinals to mode 0..4. For example, OVAL with a slider of 0.9 sets
        // mode 1 and a strength of (0.9 - 0.5) * 2 = 0.8.
        if (shapeType == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()) {
            shapeIndex = 0;
        } else if (shapeType == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            shapeIndex = 1;
        } else if (shapeType == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            shapeIndex = 2;
        } else if (shapeType == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            shapeIndex = 3;
        } else if (shapeType == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            shapeIndex = 4;
        } else {
            return;
        }
        // mode is shared by both sides, so the right-side call writes the same index again.
        // modeStrengths keeps a separate value per side.
        faceParams.mode = shapeIndex;
        faceParams.modeStrengths[side] = (strength - 0.5f) * 2.0f;
    }

    public void refresh() {
        // eyeParams is updated before the face warp runs.
        eyeParams.update();
        faceParams.warp();
        if (warpParams.hasStrength()) {
            // The points and indices are taken from faceParams after warp has run. computeCoords
            // follows setPoints and setIndices so it works on the data just set.
            warpParams.setPoints(faceParams.points, faceParams.imageSize);
            warpParams.setIndices(faceParams.indices);
            warpParams.computeCoords();
        }
    }

    /**
     * A null bezierParams returns before anything changes. Otherwise the mesh is rebuilt and
     * passed to both helpers, and only then are the slider values applied, so the strengths are
     * written after the setup calls.
     */
    public void update(BezierParams bezierParams, int shapeType, float[] leftValues, float[] rightValues) {
        if (bezierParams == null) {
            return;
        }

        // The built mesh feeds faceParams, while eyeParams is set up from the bezier samples and
        // parameters directly.
        BodyMeshBuilder.MeshData md = BodyMeshBuilder.buildMesh(bezierParams);
        eyeParams.setup(bezierParams.samples, bezierParams);
        faceParams.setImageData(md.vertices, bezierParams);
        faceParams.setIndices(md.indices, md.indexCount);
        applyValues(shapeType, leftValues, rightValues);
    }
}
