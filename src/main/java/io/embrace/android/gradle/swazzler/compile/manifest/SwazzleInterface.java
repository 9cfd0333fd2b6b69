package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents a Swazzler interface.
 */
public class SwazzleInterface {

    /**
     * YAML Directive Properties
     */
    public static final String KEY_INTERFACE_NAME = "interface";
    public static final String KEY_CONSTRUCTOR_LIST = "constructors";
    public static final String KEY_METHOD_LIST = "methods";

    /**
     * Format to string.
     */
    private static final String FORMAT_TO_STRING = "{name=%s, methods=%s}";

    /**
     * Deserialized properties.
     */
    final SwazzleManifest swazzleManifest;
    final String name;
    final Map<String, SwazzleConstructor> constructors;
    final Map<String, SwazzleMethod> methods;

    /**
     * Creates a new SwazzleInterface instance.
     *
     * @param swazzleManifest parent SwazzleManifest.
     * @param iface the map containing the KEY_INTERFACE_NAME, KEY_CONSTRUCTOR_LIST, and KEY_METHOD_LIST properties.
     * @throws SwazzleManifestException thrown when interface cannot be properly parsed.
     */
    @SuppressWarnings("unchecked")
    SwazzleInterface(SwazzleManifest swazzleManifest, Map<String, Object> iface) throws SwazzleManifestException {
        if (swazzleManifest == null) {
            throw new IllegalArgumentException("SwazzleManifest instance is null.");
        } else if (iface == null) {
            throw new IllegalArgumentException("SwazzleManifest interface map is null.");
        }

        this.swazzleManifest = swazzleManifest;
        name = (String) iface.get(KEY_INTERFACE_NAME);
        // As in SwazzleClass, the constructors list may be left out. A missing "methods" key is
        // refused below.
        constructors = parseConstructorsFromDirective((List<Map<String, Object>>) iface.get(KEY_CONSTRUCTOR_LIST));
        methods = parseMethodsFromDirective((List<Map<String, Object>>) iface.get(KEY_METHOD_LIST));

        if (StringUtils.isBlank(name)) {
            throw new SwazzleManifestException("Class name is null or blank.");
        } else if (methods == null) {
            throw new SwazzleManifestException("Failed to obtain valid method manifests list.");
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
        // Constructors are left out of this output.
        return String.format(FORMAT_TO_STRING, name, methods);
    }

    Map<String, SwazzleConstructor> parseConstructorsFromDirective(List<Map<String, Object>> directives)
            throws SwazzleManifestException {

        // A missing "constructors" key yields an empty immutable map rather than an error.
        if (directives == null) {
            return Collections.emptyMap();
        }
        // A duplicate constructor signature makes Collectors.toMap throw IllegalStateException.
        return directives.stream()
                .map(directive -> new SwazzleConstructor(swazzleManifest, this, directive))
                .collect(Collectors.toMap(
                        SwazzleConstructor::getSignature,
                        constructor -> constructor));
    }

    /**
     * Parses the methods provided in the given list of maps and builds a map of String -> SwazzleMethod that uses
     * the method name and signature as the key.
     *
     * @param methodDirectives list of the methods to build.
     * @return a map of the method name and signature to manifest instance.
     * @throws SwazzleManifestException thrown when one of the methods cannot be parsed properly.
     */
    Map<String, SwazzleMethod> parseMethodsFromDirective(List<Map<String, Object>> methodDirectives)
            throws SwazzleManifestException {

        // A missing "methods" key yields null, which the constructor refuses.
        if (methodDirectives == null) {
            return null;
        }
        // Entries go through a plain HashMap. A later method with the same name and signature
        // silently replaces the earlier one, whereas SwazzleClass throws on duplicates.
        Map<String, SwazzleMethod> methods = new HashMap<>();

        for (Map<String, Object> methodDirective : methodDirectives) {
            SwazzleMethod method = new SwazzleMethod(swazzleManifest, this, methodDirective);
            // The key is the name followed directly by the signature, so "run" with "(I)V" gives
            // "run(I)V".
            methods.put(method.getName() + method.getSignature(), method);
        }

        return methods;
    }
}
