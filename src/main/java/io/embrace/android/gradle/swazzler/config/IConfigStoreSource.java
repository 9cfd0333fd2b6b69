package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

/**
 * A source of configuration that a {@link ConfigStore} loads: nested maps of key to value.
 */
public interface IConfigStoreSource {

    /**
     * Returns the entire configuration of the source as nested maps of objects.
     *
     * @return The configuration as a map of keys to values or nested maps.
     */
    Map<String, Object> getConfig();
}
