/*
 * Holds a 2D float grid, six reference points and a scale as one value. equals compares all of
 * them by content, and copy builds an instance that shares no array or PointF with the source. The
 * public constructor stores its arguments as given, and the getters hand back those same objects.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.Objects;

public class WarpGrid {

    private float[][] grid;
    private PointF originPoint;
    private PointF xAxisPoint;
    private PointF yAxisPoint;
    private PointF cornerPoint;
    private PointF pivotPoint;
    private PointF endPoint;
    private float scale;

    /**
     * Leaves every field null and scale 0.
     */
    @Deprecated
    public WarpGrid() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals a WarpGrid.
        if (o == null || WarpGrid.class != o.getClass()) {
            return false;
        }
        WarpGrid warpGrid = (WarpGrid) o;
        // Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(warpGrid.scale, scale) != 0) {
            return false;
        }
        // deepEquals compares rows element by element rather than by reference.
        if (!Arrays.deepEquals(grid, warpGrid.grid)) {
            return false;
        }
        if (!Objects.equals(originPoint, warpGrid.originPoint)) {
            return false;
        }
        if (!Objects.equals(xAxisPoint, warpGrid.xAxisPoint)) {
            return false;
        }
        if (!Objects.equals(yAxisPoint, warpGrid.yAxisPoint)) {
            return false;
        }
        if (!Objects.equals(cornerPoint, warpGrid.cornerPoint)) {
            return false;
        }
        if (!Objects.equals(pivotPoint, warpGrid.pivotPoint)) {
            return false;
        }
        return Objects.equals(endPoint, warpGrid.endPoint);
    }

    public WarpGrid copy() {
        if (grid == null) {
            // A missing grid is replaced by a 9x9 zero grid stored on this instance, so in that
            // case copy also changes the source.
            grid = new float[9][9];
        }
        // Every row is copied at the first row's length, so the grid is expected to be
        // rectangular.
        float[][] gridCopy = new float[grid.length][grid[0].length];
        for (int i = 0; i < grid.length; i++) {
            System.arraycopy(grid[i], 0, gridCopy[i], 0, gridCopy[i].length);
        }
        // Each of the six points must be non-null here; fresh PointF objects keep the copy's
        // points independent.
        PointF originPointCopy = new PointF(originPoint.x, originPoint.y);
        PointF xAxisPointCopy = new PointF(xAxisPoint.x, xAxisPoint.y);
        PointF yAxisPointCopy = new PointF(yAxisPoint.x, yAxisPoint.y);
        PointF cornerPointCopy = new PointF(cornerPoint.x, cornerPoint.y);
        PointF pivotPointCopy = new PointF(pivotPoint.x, pivotPoint.y);
        PointF endPointCopy = new PointF(endPoint.x, endPoint.y);
        return new WarpGrid(gridCopy, originPointCopy, xAxisPointCopy, yAxisPointCopy, cornerPointCopy, pivotPointCopy, endPointCopy, scale);
    }

    public PointF getOriginPoint() {
        return originPoint;
    }

    public PointF getPivotPoint() {
        return pivotPoint;
    }

    public PointF getXAxisPoint() {
        return xAxisPoint;
    }

    public PointF getCornerPoint() {
        return cornerPoint;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(originPoint, xAxisPoint, yAxisPoint, cornerPoint, pivotPoint, endPoint, scale);
        result = 31 * result + Arrays.hashCode(grid);
        return result;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public PointF getYAxisPoint() {
        return yAxisPoint;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns the stored array itself; writing into it changes this instance and its equality.
     */
    public float[][] getGrid() {
        return grid;
    }

    public WarpGrid(float[][] grid, PointF originPoint, PointF xAxisPoint, PointF yAxisPoint, PointF cornerPoint, PointF pivotPoint, PointF endPoint, float scale) {
        // Stores references without copying, so later changes to the caller's arrays or points
        // show up here.
        this.grid = grid;
        this.originPoint = originPoint;
        this.xAxisPoint = xAxisPoint;
        this.yAxisPoint = yAxisPoint;
        this.cornerPoint = cornerPoint;
        this.pivotPoint = pivotPoint;
        this.endPoint = endPoint;
        this.scale = scale;
    }

}
