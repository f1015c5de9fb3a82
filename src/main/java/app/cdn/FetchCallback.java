/*
 * Receives fetchVersionInfo results: true with parsed version JSON, or false with null.
 */
package app.cdn;

public interface FetchCallback {
    void onResult(boolean success, JsonObjectWrapper version);
}
