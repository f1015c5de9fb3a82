package app.thumb;

import e.g.p.i_2;

public class Preconditions {
    public static boolean debugLogging;

    public static void checkTrue(i_2<Boolean> testTrue) {
        checkTrueWithMessage(null, testTrue);
    }

    public static void checkTrueWithMessage(i_2<String> msg, i_2<Boolean> test) {
        if (test.get()) {
            return;
        }
        throw new RuntimeException(msg == null ? "" : msg.get());
    }
}
