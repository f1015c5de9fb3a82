/*
 * Equality and hashing helpers. deepEquals compares primitive arrays element by element and Lists
 * recursively. hash combines values with Arrays.hashCode, and Size2.hashCode uses it.
 */
package image.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ObjectUtils {
    public static boolean deepEquals(Object first, Object second) {
        if (first == second) {
            return true;
        }
        // Requiring the same runtime class means an ArrayList and a LinkedList with equal elements
        // are unequal, and an int[] never equals a long[].
        if (first == null || second == null || first.getClass() != second.getClass()) {
            return false;
        }
        // The class check above guarantees second has the same array type, so none of these casts
        // can fail.
        if (first instanceof int[]) {
            int[] intA = (int[]) first;
            int[] intB = (int[]) second;
            return Arrays.equals(intA, intB);
        } else if (first instanceof short[]) {
            short[] intA = (short[]) first;
            short[] intB = (short[]) second;
            return Arrays.equals(intA, intB);
        } else if (first instanceof byte[]) {
            byte[] bytesA = (byte[]) first;
            byte[] bytesB = (byte[]) second;
            return Arrays.equals(bytesA, bytesB);
        } else if (first instanceof long[]) {
            long[] longA = (long[]) first;
            long[] longB = (long[]) second;
            return Arrays.equals(longA, longB);
        } else if (first instanceof float[]) {
            float[] arrayA = (float[]) first;
            float[] arrayB = (float[]) second;
            return Arrays.equals(arrayA, arrayB);
        } else if (first instanceof double[]) {
            double[] doubleA = (double[]) first;
            double[] doubleB = (double[]) second;
            return Arrays.equals(doubleA, doubleB);
        } else if (first instanceof char[]) {
            char[] doubleA = (char[]) first;
            char[] doubleB = (char[]) second;
            return Arrays.equals(doubleA, doubleB);
        } else if (first instanceof List) {
            List listA = (List) first;
            List listB = (List) second;
            if (listA.size() != listB.size()) {
                return false;
            }
            for (int i = 0; i < listA.size(); i++) {
                final Object objA = listA.get(i);
                final Object objB = listB.get(i);
                final boolean value = deepEquals(objA, objB);
                if (!value) {
                    return false;
                }
            }
            return true;
        }

        // Other types, including Object[] and Map, fall through to Objects.equals, so two distinct
        // Object[] instances are unequal even with the same contents.
        return Objects.equals(first, second);
    }

    /**
     * Order matters. hash(1, 2) is 31*(31*1+1)+2 = 994, which differs from hash(2, 1).
     */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
