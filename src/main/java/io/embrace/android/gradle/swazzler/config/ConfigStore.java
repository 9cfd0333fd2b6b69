package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the configuration loaded from its sources, each merged over those loaded before it,
 * and reads values from it by their key path.
 */
public class ConfigStore {
    /*
     * The merged configuration of all loaded sources, as nested maps.
     */
    Map<String, Object> config = new HashMap<>();

    /**
     * Loads a source, deep-merging its configuration over what is already loaded, so its values
     * win over earlier ones and nested maps keep the keys it doesn't set.
     *
     * @param source The configuration source to load.
     */
    public synchronized void load(final IConfigStoreSource source) {
        // Validate the parameters.
        if (source == null)
            throw new IllegalArgumentException("Config store source is null.");
        config = MapUtils.deepMerge(config, source.getConfig());
    }

    /**
     * Returns the value at the given key path, walking one nested map for each key.
     *
     * @param key The keys of the path, outermost first.
     * @return The value at the end of the path, which may be a nested map.
     * @throws ConfigStoreException If no value stands at the path.
     */
    public synchronized Object get(final String ... key) throws ConfigStoreException {
        // Validate the parameters.
        if (key.length == 0)
            throw new IllegalArgumentException("No key path provided.");
        // Walk down the nested maps, one key at a time.
        Object value = config;
        for (final String name : key) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(name))
                throw new ConfigStoreException("No configuration value at key path: " + String.join(".", key));
            value = ((Map<?, ?>) value).get(name);
        }
        return value;
    }
}
