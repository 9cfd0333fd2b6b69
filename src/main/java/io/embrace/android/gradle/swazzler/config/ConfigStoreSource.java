package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.util.ArrayUtils;
import io.embrace.android.gradle.swazzler.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The Java object instance implementation of the {@link IConfigStoreSource} interface. It
 * uses the builder pattern to construct the config structure from the flat 'path' atom keys.
 */
public class ConfigStoreSource implements IConfigStoreSource, Serializable {
    /*
     * The configuration map of nested maps representing the configuration structure of
     * the keys and their values.
     */
    final Map<String, Object> config;

    /**
     * Class that encapsulates the logic for building a {@link ConfigStoreSource} object
     * from in-memory method calls.
     */
    public static class Builder {
        /**
         * Replaced by the merged result on every put.
         */
        Map<String, Object> config = new HashMap<>();

        /**
         * Puts an object into the config builder. It expects the value object and then a list of
         * string keys that represent a fixed depth hierarchy of nested objects. No key may be
         * null. The last key in the path holds the configuration parameter value, which can be
         * of any type including a nested config object.
         *
         * @param value The value to store associated with the complete key path.
         * @param key The string keys that represent the key path. There will be one key for
         *            each configuration object that represent the path depth of config
         *            parameters.
         * @return The reference to the {@link Builder} instance for method chaining.
         */
        public Builder put(final Object value,
                           final String ... key) {
            // Validate the parameters.
            if (key.length == 0)
                throw new IllegalArgumentException("No key path provided.");
            // The check runs before anything is built, so a rejected put leaves config unchanged.
            if (ArrayUtils.containsObject(key, null))
                throw new IllegalArgumentException("Key path contains null or blank key.");
            // Build the nested map structure for the key path.
            final Map<String, Object> tree = new HashMap<>();
            // Iterate over the key list and create nest maps for each key at each level. At
            // the last key, store the configuration parameter value.
            int i = 0;
            Map<String, Object> parent = tree;
            // Creates one map for every key except the last. For example, put(5, "a", "b", "c")
            // builds {a={b={c=5}}}. With a single key the loop does not run and the value sits at
            // the top level.
            for (;i<key.length - 1; i++) {
                // Create the next sub-map and store reference to for the next iteration.
                final Map<String, Object> child = new HashMap<>();
                parent.put(key[i], child);
                // Set the child as the parent.
                parent = child;
            }
            // Store the configuration value at the last level in the key path.
            parent.put(key[key.length - 1], value);
            // Deep merge the map tree into the configuration object to override any
            // existing keys.
            config = MapUtils.deepMerge(config, tree);
            return this;
        }

        /**
         * Constructs a new {@link ConfigStoreSource} object from the builder.
         *
         * @return The built {@link ConfigStoreSource} object instance.
         */
        public ConfigStoreSource build() {
            return new ConfigStoreSource(config);
        }
    }

    /**
     * The config must be non-null. Package-private, so instances come from the builder.
     */
    ConfigStoreSource(final Map<String, Object> config) {
        // Validate the parameters.
        if (config == null)
            throw new IllegalArgumentException("Configuration map is null");
        // Set the configuration objects.
        this.config = config;
    }

    /**
     * Returns the entire map of key configuration structure represented as nested maps of
     * objects.
     *
     * @return The entire configuration as a map of map of objects.
     */
    @Override
    public Map<String, Object> getConfig() {
        // Returns the stored map itself, not a copy, so callers share it.
        return config;
    }
}
