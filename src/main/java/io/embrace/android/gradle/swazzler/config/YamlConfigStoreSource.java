package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A {@link IConfigStoreSource} read from the text of a YAML document, whose mappings become
 * the nested maps of the configuration.
 */
public class YamlConfigStoreSource implements IConfigStoreSource {
    /*
     * The configuration map parsed from the YAML document.
     */
    final Map<String, Object> config;

    /**
     * Parses the configuration from the given YAML text. An empty document gives an empty
     * configuration.
     *
     * @param yaml The YAML text.
     * @throws ConfigStoreException If the text is not YAML or its top level is not a mapping.
     */
    public YamlConfigStoreSource(final String yaml) throws ConfigStoreException {
        // Validate the parameters.
        if (yaml == null)
            throw new IllegalArgumentException("YAML text is null.");
        try {
            final Map<String, Object> document = new Yaml().load(yaml);
            this.config = (document == null) ? new HashMap<>() : document;
        } catch (YAMLException | ClassCastException exc) {
            throw new ConfigStoreException("Failed to parse the YAML configuration.", exc);
        }
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }
}
