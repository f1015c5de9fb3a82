/*
 * Static attach and detach hooks that accept an ImageTransformer listener; both bodies are empty.
 */
package app.data;

public final class TransformListeners {

    public static void attach(ImageTransformer.TransformListener listener) {
    }

    public static void detach(ImageTransformer.TransformListener listener) {
    }

}
