package io.embrace.android.gradle.swazzler.util;

import java.util.Objects;

/**
 * Helpers for arrays.
 */
public final class ArrayUtils {

    /**
     * Returns whether the array holds an element equal to the given object, which may be null.
     *
     * @param array The array to search.
     * @param object The object to look for.
     * @return True if an element equals the object.
     */
    public static boolean containsObject(final Object[] array, final Object object) {
        // Validate the parameters.
        if (array == null)
            throw new IllegalArgumentException("Array is null.");
        for (final Object element : array) {
            if (Objects.equals(element, object))
                return true;
        }
        return false;
    }

    /**
     * Private constructor so this holder of helpers is never instantiated.
     */
    private ArrayUtils() {}
}
