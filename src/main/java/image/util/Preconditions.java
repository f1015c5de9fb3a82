package image.util;

import e.g.p.i_2;

public class Preconditions {
   public static void checkTrue(i_2<String> string, i_2<Boolean> booleanExtractorRef) {
        boolean b = booleanExtractorRef.get();
        if (!b) {
            throw new RuntimeException(string == null ? "" : string.get());
        }
    }
}
