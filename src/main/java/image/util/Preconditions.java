/*
 * Throws a RuntimeException with a lazily built message when the boolean supplier yields false.
 */
package image.util;

import androidx.core.util.Supplier;

public class Preconditions {
   public static void checkTrue(Supplier<String> string, Supplier<Boolean> booleanExtractorRef) {
        boolean b = booleanExtractorRef.get();
        if (!b) {
            throw new RuntimeException(string == null ? "" : string.get());
        }
    }
}
