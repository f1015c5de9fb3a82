package com.calvinia.muscle.editor.pose.detector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the multi-pose MoveNet output [1][1][N][56]: per person 17 x (y, x, score), a box (4) and the person score.
 */
public class PoseDecoder {

    private static final float MIN_SCORE = 0.2f;

    public List<Map<String, Object>> decode(Map<Integer, Object> outputs) {
        List<Map<String, Object>> persons = new ArrayList<>();
        float[][] rows = ((float[][][][]) outputs.get(0))[0][0];
        for (float[] row : rows) {
            float score = row[55];
            if (score < MIN_SCORE) {
                continue;
            }
            HashMap<Integer, Map<String, Object>> keypoints = new HashMap<>();
            for (int i = 0; i < 17; i++) {
                Map<String, Object> point = new HashMap<>();
                point.put("y", row[3 * i]);
                point.put("x", row[3 * i + 1]);
                point.put("score", row[3 * i + 2]);
                keypoints.put(i, point);
            }
            Map<String, Object> person = new HashMap<>();
            person.put("score", score);
            person.put("keypoints", keypoints);
            persons.add(person);
        }
        return persons;
    }
}
