/*
 * init hands it to the background load of saved version files, which reports true and null.
 */
package app.cdn;

public interface LoadCallback {
    void onResult(boolean success, JsonObjectWrapper version);
}
