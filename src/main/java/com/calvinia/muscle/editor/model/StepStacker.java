/*
 * Keeps an ordered list of edit steps with a movable pointer for undo and redo: push appends after
 * the current step, next and prev move the pointer, and the peek methods read without moving it.
 * The pointer is -1 before the first step and otherwise indexes the step last applied, and
 * getActiveSteps returns every step at or below it. Pushing after moving back drops every step
 * past the pointer first, so those later steps are lost once a new step is added.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * @param <T> 必须为EditStep的子类型
 * 栈尾添加
 * 顺序遍历
 */
public class StepStacker<T extends EditStep> {

    /**
     * A LinkedList, so each get(i) walks the list and the loops below that call get cost linear
     * time per call.
     */
    private final List<T> stepList = new LinkedList<>();
    //当前步骤的指针,如果指向第一个元素之前，置为-1
    private int listPointer = -1;

    public void clear() {
        stepList.clear();
        listPointer = -1;
    }

    /**
     * @return 当前指针if指向第一个元素之前 返回-1
     */
    public int currentPointer() {
        return listPointer;
    }

    public boolean empty() {
        return size() == 0;
    }

    public List<T> getActiveSteps() {
        // Returns steps 0 through the pointer inclusive as a new list, which is empty when the
        // pointer is -1. The pointer must stay below size(), otherwise get throws
        // IndexOutOfBoundsException.
        List<T> activeSteps = new ArrayList<>();
        for (int i = 0; i <= listPointer; i++) {
            activeSteps.add(stepList.get(i));
        }
        return activeSteps;
    }

    public T getCurrent() {
        return elementAt(listPointer);
    }

    public T getNext() {
        return elementAt(listPointer + 1);
    }

    public T getPrev() {
        return elementAt(listPointer - 1);
    }

    public List<T> getStepList() {
        return new ArrayList<>(stepList);
    }

    public boolean hasCurrent() {
        return elementAt(listPointer) != null;
    }

    public boolean hasNext() {
        return indexValid(listPointer + 1);
    }

    public boolean hasPrev() {
        return indexValid(listPointer - 1);
    }

    public void movePointer(int pointer) {
        // Sets the pointer with no range check. Values outside -1..size()-1 make getCurrent return
        // null.
        listPointer = pointer;
    }

    /**
     * @return 后移，如果当前指针指向最后，返回null
     */
    public T next() {
        // Advances even when no next step exists: from the last index it becomes size(), and the
        // call returns null.
        listPointer++;
        return elementAt(listPointer);
    }

    public T peek() {
        // Reads the last step regardless of the pointer, and returns null when the list is empty.
        return elementAt(stepList.size() - 1);
    }

    /**
     * @return 不移动当前指针的情况下获取当前步骤
     */
    public T peekCurrent() {
        return elementAt(listPointer);
    }

    /**
     * @return 从当前指针往前查找的第一个指定类型的步骤，没有则返回null
     */
    public T peekCurrent(int editType) {
        // Searches backward, including the current step. With the pointer at -1 the loop does not
        // run.
        for (int i = listPointer; i >= 0; i--) {
            if (stepList.get(i).editType == editType) {
                return stepList.get(i);
            }
        }
        return null;
    }

    /**
     * @return 不移动当前指针的情况下，从当前指针往后查找的第一个指定类型的步骤，没有则返回null
     */
    public T peekNext(int editType) {
        // Starts at the current step itself, or at index 0 when the pointer is -1, and walks to
        // the end.
        for (int i = Math.max(listPointer, 0); i < stepList.size(); i++) {
            if (stepList.get(i).editType == editType) {
                return stepList.get(i);
            }
        }
        return null;
    }

    /**
     * @return 不移动当前指针的情况下返回前一个元素
     */
    public T peekPrev() {
        return elementAt(listPointer - 1);
    }

    public T peekPrev(int editType) {
        // Starts one before the current step, so unlike peekCurrent(int) the current step is never
        // matched.
        for (int i = listPointer - 1; i >= 0; i--) {
            if (stepList.get(i).editType == editType) {
                return stepList.get(i);
            }
        }
        return null;
    }

    /**
     * @return 前移，如果当前指针指向第一个元素则指向第一个元素之前 返回null ，否则返回指向的步骤
     */
    public T prev() {
        // Stops at -1, so repeated calls at the start keep returning null.
        if (listPointer >= 0) listPointer--;
        return elementAt(listPointer);
    }

    /**
     * 在栈尾添加一个步骤,自动移动指针到步骤列表的末端
     *
     * @param step 要添加的步骤
     */
    public void push(T step) {
        // Drops every step after the pointer before appending. Example: with steps A,B,C and
        // pointer 0, pushing D removes B and C, leaving A,D with pointer 1.
        removeSubList(listPointer + 1);
        stepList.add(step);
        listPointer = stepList.size() - 1;
    }

    /**
     * 移除从指定index开始到末尾的所有元素
     *
     * @param start 指定的index
     */
    public void removeSubList(int start) {
        removeSubList(start, stepList.size());
    }

    /**
     * 移除从fromIndex开始到toIndex的所有元素
     * 类似{@link List#subList(int, int)} ,fromIndex包含,toIndex不包含
     *
     * @param fromIndex start index
     * @param toIndex   end index
     */
    public void removeSubList(int fromIndex, int toIndex) {
        // An empty or reversed range removes nothing.
        if (fromIndex >= toIndex) return;

        Iterator<T> iterator = stepList.iterator();
        int index = 0;
        // The loop stops at toIndex or at the end of the list, so toIndex may exceed size().
        // Example: with size 5, fromIndex 2 and toIndex 10, indices 2 to 4 are removed. The
        // pointer is not adjusted.
        while (iterator.hasNext() && index < toIndex) {
            iterator.next();
            if (index >= fromIndex) {
                iterator.remove();
            }
            index++;
        }
    }

    /**
     * 恢复stepList和当前指针到指定的值,stepList将被复制
     *
     * @param stepList      stepList
     * @param listPointer   listPointer
     */
    public void restore(List<T> stepList, int listPointer) {
        this.stepList.clear();
        // Copies the elements into this stacker's own list, so later changes to the argument list
        // do not reach it. The pointer is taken unchecked.
        this.stepList.addAll(stepList);
        this.listPointer = listPointer;
    }

    public int size() {
        return stepList.size();
    }

    /**
     * @return 创建一个与当前的这个StepStacker相同的新的StepStacker
     */
    public StepStacker<EditStep> snapshot() {
        StepStacker<EditStep> stacker = new StepStacker<>();
        // The new stacker has its own list but holds the same step objects, so the steps are
        // shared, not copied.
        stacker.stepList.addAll(stepList);
        stacker.listPointer = listPointer;
        return stacker;
    }

    private T elementAt(int i) {
        if (i < 0 || i >= stepList.size()) return null;
        return stepList.get(i);
    }

    private boolean indexValid(int i) {
        return i >= 0 && i < size();
    }
}
