/*
 * Single-method listener that receives one result of type T.
 */
package app.crash;

public interface Callback<T> {
    void onResult(T value);
}
