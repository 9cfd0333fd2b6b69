package io.embrace.android.gradle.swazzler.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for maps.
 */
public final class MapUtils {

    /**
     * Merges two maps of nested maps into a new map. The second map's values win, except where
     * both hold a map under the same key: those two are merged the same way.
     *
     * @param base The map merged over.
     * @param overrides The map whose values win.
     * @return The new merged map; neither argument is changed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> deepMerge(final Map<String, Object> base,
                                                final Map<String, Object> overrides) {
        // Validate the parameters.
        if (base == null)
            throw new IllegalArgumentException("Base map is null.");
        if (overrides == null)
            throw new IllegalArgumentException("Overrides map is null.");
        final Map<String, Object> merged = new HashMap<>(base);
        for (final Map.Entry<String, Object> entry : overrides.entrySet()) {
            final Object current = merged.get(entry.getKey());
            // Merge two nested maps, else the override replaces the current value.
            if (current instanceof Map && entry.getValue() instanceof Map) {
                merged.put(entry.getKey(), deepMerge((Map<String, Object>) current,
                    (Map<String, Object>) entry.getValue()));
            } else {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        return merged;
    }

    /**
     * Private constructor so this holder of helpers is never instantiated.
     */
    private MapUtils() {}
}
