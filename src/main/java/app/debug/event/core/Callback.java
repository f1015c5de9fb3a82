/*
 * One-method hook through which the record manager returns results.
 */
package app.debug.event.core;

public interface Callback<T> {
    void onResult(T result);
}
