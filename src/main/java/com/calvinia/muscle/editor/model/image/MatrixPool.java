/*
 * Single shared registry of transform matrices, each tagged with an id and a round id. Matrices
 * are added, looked up by id or round, and removed by object, id, id list or round. Every mutating
 * method and getMatrixById lock on the pool instance.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 管理所有贴图的变化矩阵
 */
public class MatrixPool {

    /**
     * A LinkedList, so each iterator removal below costs O(1).
     */
    private final List<RoundBaseInfo.EditMatrix> matrixList = new LinkedList<>();

    public static MatrixPool getInstance() {
        // The instance is created once, when InstanceHolder is first loaded.
        return InstanceHolder.instance;
    }

    public synchronized void addMatrices(List<RoundBaseInfo.EditMatrix> matrices) {
        if (matrices == null) return;
        for (RoundBaseInfo.EditMatrix matrix : matrices) {
            // contains relies on equals, which EditMatrix does not override, so only the same
            // instance is skipped. A different object with the same id is still added.
            if (matrixList.contains(matrix)) {
                continue;
            }
            matrixList.add(matrix);
        }
    }

    public synchronized void addMatrix(RoundBaseInfo.EditMatrix matrix) {
        // No duplicate check here, unlike addMatrices.
        matrixList.add(matrix);
    }

    public synchronized void clear() {
        matrixList.clear();
    }

    public synchronized RoundBaseInfo.EditMatrix getMatrixById(int id) {
        for (RoundBaseInfo.EditMatrix matrix : matrixList) {
            // Returns the first match in insertion order, or null.
            if (matrix.id == id) return matrix;
        }
        return null;
    }

    public List<RoundBaseInfo.EditMatrix> getMatrixList() {
        // Returns the live internal list without locking, so changes to it act on the pool
        // directly.
        return matrixList;
    }

    public List<RoundBaseInfo.EditMatrix> getMatrixList(int round) {
        List<RoundBaseInfo.EditMatrix> matrices = new ArrayList<>();
        for (RoundBaseInfo.EditMatrix matrix : matrixList) {
            if (matrix.roundId == round) matrices.add(matrix);
        }
        return matrices;
    }

    public synchronized void removeMatrices(List<RoundBaseInfo.EditMatrix> matrices) {
        if (matrices == null || matrices.isEmpty()) return;
        // Matches by id, not by object, so every pooled matrix carrying one of these ids is
        // removed, duplicates included.
        List<Integer> ids = new ArrayList<>(matrices.size());
        for (RoundBaseInfo.EditMatrix matrix : matrices) {
            ids.add(matrix.id);

        }
        Iterator<RoundBaseInfo.EditMatrix> iterator = matrixList.iterator();
        while (iterator.hasNext()) {
            RoundBaseInfo.EditMatrix matrix = iterator.next();
            if (ids.contains(matrix.id)) {
                iterator.remove();
            }
        }
    }

    public synchronized void removeMatricesByRound(int roundId) {
        Iterator<RoundBaseInfo.EditMatrix> iterator = matrixList.iterator();
        while (iterator.hasNext()) {
            RoundBaseInfo.EditMatrix matrix = iterator.next();
            if (matrix.roundId == roundId) {
                iterator.remove();
            }
        }
    }

    public synchronized void removeMatrix(RoundBaseInfo.EditMatrix matrix) {
        matrixList.remove(matrix);
    }

    public synchronized void removeMatrixById(int id) {
        Iterator<RoundBaseInfo.EditMatrix> iterator = matrixList.iterator();
        while (iterator.hasNext()) {
            RoundBaseInfo.EditMatrix matrix = iterator.next();
            if (matrix.id == id) {
                // Stops after the first match, so other entries with the same id stay.
                iterator.remove();
                break;
            }
        }
    }

    public synchronized void removeMatrixByIds(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) return;
        Iterator<RoundBaseInfo.EditMatrix> iterator = matrixList.iterator();
        while (iterator.hasNext()) {
            RoundBaseInfo.EditMatrix matrix = iterator.next();
            if (ids.contains(matrix.id)) {
                iterator.remove();
            }
        }
    }

    private MatrixPool() {

    }

    private static class InstanceHolder {
        private static MatrixPool instance = new MatrixPool();
    }
}
