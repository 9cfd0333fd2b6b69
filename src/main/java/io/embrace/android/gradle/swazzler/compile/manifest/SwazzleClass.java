/*
 * Turns one YAML class directive map into a name plus lookup maps of SwazzleConstructor and
 * SwazzleMethod entries. The manifest and name are assigned first, and each child receives both
 * the manifest and this instance as its parent while the maps are still being built. Child
 * directives are parsed before the name is validated, so an invalid child raises its exception
 * even when the class name is also blank.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents a Swazzler class.
 */
public class SwazzleClass {

    /**
     * YAML Directive Properties
     */
    public static final String KEY_CLASS_NAME = "class";
    public static final String KEY_CONSTRUCTOR_LIST = "constructors";
    public static final String KEY_METHOD_LIST = "methods";

    /**
     * Format of toString().
     */
    private static final String FORMAT_TO_STRING = "{name=%s, constructors=%s, methods=%s}";

    /**
     * Deserialized properties.
     */
    final SwazzleManifest swazzleManifest;
    final String name;
    final Map<String, SwazzleConstructor> constructors;
    final Map<String, SwazzleMethod> methods;

    /**
     * Creates a new SwazzleClass instance.
     *
     * @param swazzleManifest parent SwazzleManifest.
     * @param clazz           the map containing the KEY_CLASS_NAME, KEY_CONSTRUCTOR_LIST, and KEY_METHOD_LIST properties.
     * @throws SwazzleManifestException thrown when clazz cannot be properly parsed.
     */
    @SuppressWarnings("unchecked")
    SwazzleClass(SwazzleManifest swazzleManifest, Map<String, Object> clazz) throws SwazzleManifestException {
        if (swazzleManifest == null) {
            throw new IllegalArgumentException("SwazzleManifest instance is null.");
        } else if (clazz == null) {
            throw new IllegalArgumentException("SwazzleManifest class map is null.");
        }

        // The manifest must be set before parsing, because both parse helpers hand it to every
        // child they create.
        this.swazzleManifest = swazzleManifest;
        // The cast throws ClassCastException if the YAML value is not a string, such as a bare
        // number.
        name = (String) clazz.get(KEY_CLASS_NAME);
        // A missing "constructors" or "methods" key yields an empty map rather than null, so
        // callers can iterate without checks.
        constructors = parseConstructorsFromDirective((List<Map<String, Object>>) clazz.get(KEY_CONSTRUCTOR_LIST));
        methods = parseMethodsFromDirective((List<Map<String, Object>>) clazz.get(KEY_METHOD_LIST));

        // Any value that StringUtils.isBlank accepts is rejected here, such as an absent key or "
        // ".
        if (StringUtils.isBlank(name)) {
            throw new SwazzleManifestException("Class name is null or blank.");
        }
    }

    public SwazzleManifest getSwazzleManifest() {
        return swazzleManifest;
    }

    public String getName() {
        return name;
    }

    public Map<String, SwazzleConstructor> getSwazzleConstructors() {
        return constructors;
    }

    public Map<String, SwazzleMethod> getSwazzleMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, name, constructors, methods);
    }

    Map<String, SwazzleConstructor> parseConstructorsFromDirective(List<Map<String, Object>> directives)
            throws SwazzleManifestException {

        if (directives == null) {
            return Collections.emptyMap();
        }
        // Entries are keyed by signature alone; two directives with the same signature make
        // Collectors.toMap throw IllegalStateException.
        return directives.stream()
                .map(directive -> new SwazzleConstructor(swazzleManifest, this, directive))
                .collect(Collectors.toMap(
                        SwazzleConstructor::getSignature,
                        constructor -> constructor));
    }

    Map<String, SwazzleMethod> parseMethodsFromDirective(List<Map<String, Object>> directives)
            throws SwazzleManifestException {

        if (directives == null) {
            return Collections.emptyMap();
        }
        // The key joins name and signature with no separator; name "run" and signature "()V" give
        // "run()V". Overloads therefore get distinct keys, but an exact duplicate makes toMap
        // throw IllegalStateException.
        return directives.stream()
                .map(directive -> new SwazzleMethod(swazzleManifest, this, directive))
                .collect(Collectors.toMap(
                        method -> method.getName() + method.getSignature(),
                        method -> method));
    }
}
