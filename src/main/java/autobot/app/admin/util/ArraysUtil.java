/*
 * Linear scan that returns true if any element equals value; an empty array gives false.
 */
package autobot.app.admin.util;

import java.util.Arrays;

public class ArraysUtil {
    public static boolean contains(int[] values, int value) {
        return Arrays.stream(values).anyMatch(item -> item == value);
    }
}
