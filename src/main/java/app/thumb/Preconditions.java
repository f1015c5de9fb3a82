/*
 * Assertion helpers that throw RuntimeException when a boolean supplier yields false, building the
 * message lazily; debugLogging is a global flag ThumbManager reads.
 */
package app.thumb;

import androidx.core.util.Supplier;

public class Preconditions {
    public static boolean debugLogging;

    public static void checkTrue(Supplier<Boolean> testTrue) {
        checkTrueWithMessage(null, testTrue);
    }

    public static void checkTrueWithMessage(Supplier<String> msg, Supplier<Boolean> test) {
        if (test.get()) {
            return;
        }
        throw new RuntimeException(msg == null ? "" : msg.get());
    }
}
