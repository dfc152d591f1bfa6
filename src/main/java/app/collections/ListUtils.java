package app.collections;

import java.util.Arrays;
import java.util.List;

/**
 * Simple utility class for List operations.
 */
public abstract class ListUtils {

    /**
     * Returns a list view of the specified object array as a raw List.
     */
    public static List asList(Object[] array) {
        // Fixed-size view backed by the array: set writes through, add and remove throw.
        return Arrays.asList(array);
    }
}
