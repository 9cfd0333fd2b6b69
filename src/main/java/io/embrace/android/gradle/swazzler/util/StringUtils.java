package io.embrace.android.gradle.swazzler.util;

/**
 * Helpers for strings.
 */
public final class StringUtils {

    /**
     * Returns whether the string is null, empty or only white space.
     *
     * @param string The string to check.
     * @return True if the string is blank.
     */
    public static boolean isBlank(final String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * Private constructor so this holder of helpers is never instantiated.
     */
    private StringUtils() {}
}
