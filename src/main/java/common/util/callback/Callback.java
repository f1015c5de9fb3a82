/*
 * Single-value callback; the default accept only forwards to onCallback, so implementers write
 * onCallback alone.
 */
package common.util.callback;

public interface Callback<T> {

    void onCallback(T value);

    default void accept(T value) {
        onCallback(value);
    }
}
