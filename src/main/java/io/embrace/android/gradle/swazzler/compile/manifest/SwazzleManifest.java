/*
 * Gathers class and interface directives loaded from YAML resource files into two name-keyed
 * registries, along with a required method suffix read from the ConfigStore. buildSwazzleManifest
 * is the entry point. It constructs the manifest, which reads and checks the suffix, then lists
 * the resources under the configured manifest directory. Each resource is parsed with SnakeYAML
 * and passed to register, which uses getDirectiveType to build either a SwazzleClass or a
 * SwazzleInterface. The registries are mutable HashMaps returned directly by the getters, and a
 * later directive with an existing name replaces the earlier entry.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Represents the configuration applied to Swazzler for the current compilation.
 */
public final class SwazzleManifest {

    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);

    /**
     * Format of toString()
     */
    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    /**
     * Directive Types.
     */
    static final int DIRECTIVE_TYPE_UNKNOWN = 0;
    static final int DIRECTIVE_TYPE_CLASS = 1;
    /**
     * The types are bit flags, 1 and 2, so that getDirectiveType can record both keys at once and
     * reject a directive that declares both.
     */
    static final int DIRECTIVE_TYPE_INTERFACE = 1 << 1;

    /**
     * Deserialized properties.
     */
    final String methodSuffix;
    final Map<String, SwazzleClass> classes = new HashMap<>();
    final Map<String, SwazzleInterface> interfaces = new HashMap<>();

    /**
     * Creates a new instance of SwazzleManifest.
     */
    public SwazzleManifest(ConfigStore configStore) throws SwazzleManifestException {
        if (configStore == null) {
            throw new IllegalArgumentException("ConfigStore instance is null.");
        }

        // Config lookup failures are wrapped so that callers only need to handle
        // SwazzleManifestException.
        try {

            // deserialize config
            methodSuffix = (String) configStore.get("swazzler", "method-suffix");

            // A missing suffix key reads as null and fails this check, just as an empty or
            // whitespace-only value does.
            if (StringUtils.isBlank(methodSuffix)) {
                throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
            }
        } catch (ConfigStoreException e) {
            throw new SwazzleManifestException("An exception was thrown while generating SwazzleManifest instance.", e);
        }
    }

    public void register(Map<String, Object> directive) throws SwazzleManifestException {
        if (directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // Any directive that carries both a "class" and an "interface" key, or neither, falls to
        // the default branch and is refused.
        switch (getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS:
                SwazzleClass clazz = new SwazzleClass(this, directive);
                // Names key the registry, so two files that declare the same class leave only the
                // one registered last.
                classes.put(clazz.getName(), clazz);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                SwazzleInterface iface = new SwazzleInterface(this, directive);
                interfaces.put(iface.getName(), iface);
                break;
            default:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    /**
     * Gets a map of all defined swazzle classes.
     *
     * @return a map of all defined swazzle classes.
     */
    public Map<String, SwazzleClass> getSwazzleClasses() {
        return classes;
    }

    /**
     * Gets a map of all defined swazzle interfaces.
     *
     * @return a map of all defined swazzle interfaces.
     */
    public Map<String, SwazzleInterface> getSwazzleInterfaces() {
        return interfaces;
    }

    public String getMethodSuffix() {
        return methodSuffix;
    }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }

    /**
     * The manifest is built in full before it is returned; register is called once for each
     * resource file found.
     */
    public static SwazzleManifest buildSwazzleManifest(ConfigStore configStore)
            throws SwazzleManifestException {
        long startTime = System.currentTimeMillis();
        SwazzleManifest manifest = new SwazzleManifest(configStore);

        try {
            // SnakeYAML's generic load is inferred as a map here. An empty file loads as null and
            // makes register throw IllegalArgumentException, and a top-level list fails the cast
            // with ClassCastException.
            for (String path : FileUtils.getResourceFiles((String) configStore.get("swazzler", "manifest-dir"))) {
                manifest.register(new Yaml().load(FileUtils.readFileFromResources("/" + path)));
            }
        } catch (ConfigStoreException | IOException e) {
            throw new SwazzleManifestException("An exception was thrown while building the "
                                                       + "SwazzleManifest instance using the values in the ConfigStore", e);
        }

        // Elapsed time covers suffix lookup, file listing and parsing, measured from the start of
        // this method.
        logger.debug(String.format("Swazzle manifest successfully built in %dms.",
                                   System.currentTimeMillis() - startTime));
        return manifest;
    }

    /**
     * Gets the directive type from the given directive map.
     *
     * @param directive the directive map to process.
     * @return one of DIRECTIVE_TYPE_CLASS, DIRECTIVE_TYPE_INTERFACE, or DIRECTIVE_TYPE_UNKNOWN.
     */
    static int getDirectiveType(Map<String, Object> directive) {
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;

        // Only a non-null value counts, so a key that is present but set to null is treated as
        // absent.
        if (directive.get(SwazzleClass.KEY_CLASS_NAME) != null) {
            directiveType |= DIRECTIVE_TYPE_CLASS;
        }

        if (directive.get(SwazzleInterface.KEY_INTERFACE_NAME) != null) {
            directiveType |= DIRECTIVE_TYPE_INTERFACE;
        }

        // A class-only directive gives 1, whose bitCount is 1, so CLASS is returned. Both keys
        // give 3 (bitCount 2) and neither gives 0; each of these returns UNKNOWN.
        return (Integer.bitCount(directiveType) == 1) ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
    }
}
