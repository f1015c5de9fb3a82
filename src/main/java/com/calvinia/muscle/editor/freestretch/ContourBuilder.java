/*
 * Turns packed face-landmark data into one warp handle per face. Each handle has a center point, a
 * radius and a closed contour of points placed around that center. build clears and refills three
 * parallel lists, so index k of centers, radii and contours belongs to face k. The getters return
 * copies, so callers can edit what they get without touching the stored results. build must run
 * before the getters return anything.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;

import com.calvinia.muscle.editor.bezier.CurveGenerator;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.util.FaceLandmarks;

import java.util.ArrayList;
import java.util.List;

public class ContourBuilder {

    /**
     * Parallel lists filled by build, one entry per face in input order; all three are cleared at
     * the start of every build.
     */
    private List<Float> radii = new ArrayList<Float>();
    private List<PointF> centers = new ArrayList<PointF>();
    private List<List<PointF>> contours = new ArrayList<List<android.graphics.PointF>>();
    public void build(float[] mResource, int contourWidth, int contourHeight) {
        centers.clear(); radii.clear(); contours.clear();
        // mResource[0] holds the face count; a null array or a count of zero or less leaves all
        // three lists empty.
        if (mResource == null || mResource[0] <= 0) return ;

        int faceNum = (int) mResource[0];
        float[] faceFeature = new float[212];
        float[] rect = new float[4];

        for(int index = 0; index < faceNum; ++index) {
            // A face that fails extraction ends the whole build: entries of earlier faces are kept
            // and the remaining faces are skipped.
            if(!FaceLandmarks.extractFace(mResource, index, faceFeature, rect)) return ;
            FaceLandmarks.normalizeCoords(faceFeature);
            float[] curve = CurveGenerator.createScaledCurve(faceFeature, contourWidth, contourHeight);
            PointF rect_bootom_right = new PointF(contourWidth, contourHeight);//右下点
            int nOrigPntCount = curve.length / 2;
            ///求轮廓中点坐标
            PointF center;
            PointF noze_top = new PointF(faceFeature[32], faceFeature[33]);
            // Integer division picks the middle curve point and doubles it into its x index: 7
            // points give 7/2*2 = 6, the x of point 3; 8 points give 8, the x of point 4.
            int nose_bottom_index = nOrigPntCount / 2 * 2;
            float nose_bottom_x = curve[nose_bottom_index];
            float nose_bottom_y = curve[nose_bottom_index + 1];
            PointF nose_bottom = new PointF(nose_bottom_x, nose_bottom_y);
            // The curve is produced at contourWidth × contourHeight, so its point goes through
            // PointMath.divide with the bottom-right corner before being combined with a
            // faceFeature point.
            center = PointMath.scale(noze_top, PointMath.divide(nose_bottom, rect_bootom_right), 0.5f);

            List<PointF> contour = new ArrayList<PointF>();

            // Takes the first 33 faceFeature points (indices 0 to 65), so the contour holds 33 +
            // nOrigPntCount points: landmark points first, then the curve in reverse.
            for (int i = 0; i <= 32; ++i) {
                PointF point = new PointF(faceFeature[i * 2], faceFeature[i * 2 + 1]);
                PointF result = PointMath.scale(center, point, 1.1f);
                contour.add(result);
            }

            float flen_Y = (nOrigPntCount - 1) / 2.0f;

            // Curve points are walked backwards; the expansion shrinks from 1.25 in the middle to 1.1 at the ends
            for (int i = nOrigPntCount - 1; i >= 0; --i) {
                int point_index = i * 2;
                float point_x = curve[point_index];
                float point_y = curve[point_index + 1];
                PointF point = new PointF(point_x, point_y);
                PointF tempPoint2 = PointMath.divide(point, rect_bootom_right);
                // flen is 0 at the middle curve point and 1 at both ends, and is squared before
                // use: with 5 points flen_Y is 2, so i = 0, 1, 2 give flen 1, 0.5, 0 and a lerp
                // factor of 1, 0.25, 0.
                float flen = Math.abs(i - flen_Y) / flen_Y;
                float fRatio = PointMath.lerp(1.25f, 1.1f, flen * flen);
                PointF result = PointMath.scale(center, tempPoint2, fRatio);
                contour.add(result);
            }

            PointF faceRightPoint = new PointF(faceFeature[32], faceFeature[33]);
            PointF pointA = PointMath.multiply(faceRightPoint, rect_bootom_right);
            int right_bottom_index = nOrigPntCount / 2 * 2;
            float right_bottom_x = curve[right_bottom_index];
            float right_bottom_y = curve[right_bottom_index + 1];
            PointF pointB = new PointF(right_bottom_x, right_bottom_y);
            // The radius is the distance from faceFeature point 16, multiplied by the corner, to
            // the middle curve point, taken as a fraction of contourWidth and halved.
            float Xpos = PointMath.distance(pointA, pointB) / contourWidth / 2;

            radii.add(Xpos);
            centers.add(center);
            contours.add(contour);
        }
    }

    /**
     * Returns new PointF objects rather than the stored ones.
     */
    public List<PointF> getCenters() {
        List<PointF> result = new ArrayList<PointF>();
        for (PointF center : centers) {
            result.add(new PointF(center.x, center.y));
        }
        return result;
    }

    public List<Float> getRadii() {
       return new ArrayList<Float>(radii);
    }

    /**
     * Deep copy: new lists holding new PointF objects.
     */
    public List<List<PointF>> getContours() {
        List<List<PointF>> result = new ArrayList<List<android.graphics.PointF>>();
        for (List<PointF> contour : contours) {
            List<PointF> contour2 = new ArrayList<PointF>();
            for (PointF point : contour) {
                contour2.add(new PointF(point.x, point.y));
            }
            result.add(contour2);
        }
        return result;
    }
}
