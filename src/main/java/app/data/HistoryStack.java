/*
 * An undo/redo style history: a cursor moves over a list of items, and push throws away everything
 * after the cursor before it appends. next and previous move the cursor and return the item there,
 * or null when it is out of range.
 */
package app.data;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HistoryStack<T> {

    private final List<T> items = new LinkedList<>();
    /**
     * -1 means the cursor is before the first item, which is the state of an empty history.
     */
    private int index = -1;

    private T itemAt(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    private boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public boolean hasNext() {
        return isValidIndex(index + 1);
    }

    public boolean hasPrevious() {
        return isValidIndex(index - 1);
    }

    /**
     * The cursor moves even past the end, where null is returned and it stays out of range;
     * checking hasNext or hasPrevious first keeps it valid.
     */
    public T next() {
        index++;
        return itemAt(index);
    }

    public T previous() {
        index--;
        return itemAt(index);
    }

    /**
     * With items [a, b, c] and the cursor at 1, pushing d drops c and leaves [a, b, d] with the
     * cursor at 2.
     */
    public void push(T item) {
        truncateFrom(index + 1);
        items.add(item);
        index = items.size() - 1;
    }

    public void truncateFrom(int index) {
        removeRange(index, items.size());
    }

    /**
     * Removes the half-open range [fromIndex, toIndex) in a single iterator pass and stops early
     * once toIndex is reached. It does nothing when the range is empty or reversed.
     */
    public void removeRange(int fromIndex, int toIndex) {
        if (fromIndex >= toIndex) {
            return;
        }
        int currentIndex = 0;
        for (Iterator<T> iter = items.iterator(); iter.hasNext(); ) {
            iter.next();
            if (currentIndex >= toIndex) {
                break;
            }
            if (currentIndex >= fromIndex) {
                iter.remove();
            }
            currentIndex++;
        }
    }

    public int size() {
        return items.size();
    }

}
