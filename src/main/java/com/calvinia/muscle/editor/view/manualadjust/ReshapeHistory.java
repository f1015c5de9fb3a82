/*
 * Ordered list of reshape snapshots, each holding an enabled flag, an integer intensity, a
 * normalized center and a map from integer keys to floats. copy builds a history whose snapshots
 * share no mutable objects with the source.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.graphics.PointF;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReshapeHistory {

    public final List<ReshapeSnapshot> snapshots = new ArrayList<>();

    public ReshapeHistory copy() {
        ReshapeHistory history = new ReshapeHistory();
        for (ReshapeSnapshot snapshot : snapshots) {
            history.snapshots.add(snapshot.copy());
        }
        return history;
    }

    public static class ReshapeSnapshot {
        public boolean enabled = true;
        public int intensity = 1600;
        public PointF center = new PointF(0.5f, 0.5f);
        public final Map<Integer, Float> values = new ArrayMap<>();

        public ReshapeSnapshot() {
            values.clear();
            values.put(1704, 0.5f);
        }

        public ReshapeSnapshot copy() {
            return new ReshapeSnapshot(enabled, intensity, center, values);
        }

        public ReshapeSnapshot(boolean enabled, int intensity, PointF center, Map<Integer, Float> values) {
            this.enabled = enabled;
            this.intensity = intensity;
            // Center and map entries go into fresh objects, so editing a copy's center or values
            // leaves the source unchanged.
            this.center = center == null ? new PointF(0.5f, 0.5f) : new PointF(center.x, center.y);
            // A null or empty map falls back to the same single default entry the no-argument
            // constructor uses, so a snapshot built here never starts with an empty map.
            if (values == null || values.isEmpty()) {
                values = new ArrayMap<>();
                values.put(1704, 0.5f);
            }
            this.values.clear();
            this.values.putAll(values);
        }

    }
}
