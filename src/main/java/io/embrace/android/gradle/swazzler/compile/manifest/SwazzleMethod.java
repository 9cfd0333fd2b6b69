package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Map;

/**
 * Represents a Swazzle method.
 */
public class SwazzleMethod {

    /**
     * YAML Directive Properties.
     */
    public static final String KEY_METHOD_NAME = "name";
    public static final String KEY_METHOD_SIGNATURE = "signature";
    public static final String KEY_METHOD_BODY = "body";

    /**
     * Format of toString().
     */
    private static final String FORMAT_TO_STRING = "{name=%s, signature=%s, body=%s}";

    /**
     * Deserialized properties.
     */
    final SwazzleManifest swazzleManifest;
    /**
     * Exactly one of clazz and iface is non-null, set by whichever constructor built this
     * instance.
     */
    final SwazzleClass clazz;
    final SwazzleInterface iface;
    final String name;
    final String signature;
    final String body;

    /**
     * Creates a new instance of SwazzleMethod.
     *
     * @param swazzleManifest The parent SwazzleManifest.
     * @param clazz           The parent SwazzleClass.
     * @param method          The map containing KEY_METHOD_NAME, KEY_METHOD_SIGNATURE, and KEY_METHOD_BODY properties.
     * @throws SwazzleManifestException Thrown when method cannot be properly parsed.
     */
    SwazzleMethod(SwazzleManifest swazzleManifest, SwazzleClass clazz, Map<String, Object> method)
            throws SwazzleManifestException {
        // verify parameters
        if (swazzleManifest == null) {
            throw new IllegalArgumentException("SwazzleManifest instance is null.");
        } else if (clazz == null) {
            throw new IllegalArgumentException("SwazzleClass instance is null.");
        } else if (method == null) {
            throw new IllegalArgumentException("SwazzleManifest method map is null.");
        }

        // deserialize properties
        this.swazzleManifest = swazzleManifest;
        this.clazz = clazz;
        // A null iface marks this method as owned by a class.
        this.iface = null;

        // A non-string value for any of these keys throws ClassCastException, not
        // SwazzleManifestException.
        name = (String) method.get(KEY_METHOD_NAME);
        signature = (String) method.get(KEY_METHOD_SIGNATURE);
        body = (String) method.get(KEY_METHOD_BODY);

        // verify name, signature, and body
        if (StringUtils.isBlank(name)) {
            throw new SwazzleManifestException("Method name is null or blank.");
        } else if (StringUtils.isBlank(signature)) {
            throw new SwazzleManifestException("Method signature is null or blank.");
        } else if (StringUtils.isBlank(body)) {
            throw new SwazzleManifestException("Method body is null or blank.");
        }
    }

    /**
     * Creates a new instance of SwazzleMethod.
     *
     * @param swazzleManifest The parent SwazzleManifest.
     * @param iface           The parent SwazzleInterface.
     * @param method          The map containing KEY_METHOD_NAME, KEY_METHOD_SIGNATURE, and KEY_METHOD_BODY properties.
     * @throws SwazzleManifestException Thrown when method cannot be properly parsed.
     */
    SwazzleMethod(SwazzleManifest swazzleManifest, SwazzleInterface iface, Map<String, Object> method)
            throws SwazzleManifestException {
        // verify parameters
        if (swazzleManifest == null) {
            throw new IllegalArgumentException("SwazzleManifest instance is null.");
        } else if (iface == null) {
            throw new IllegalArgumentException("SwazzleInterface instance is null.");
        } else if (method == null) {
            throw new IllegalArgumentException("SwazzleManifest method map is null.");
        }

        // deserialize properties
        this.swazzleManifest = swazzleManifest;
        // A null clazz marks this method as owned by an interface.
        this.clazz = null;
        this.iface = iface;

        name = (String) method.get(KEY_METHOD_NAME);
        signature = (String) method.get(KEY_METHOD_SIGNATURE);
        body = (String) method.get(KEY_METHOD_BODY);

        // verify name, signature, and body
        if (StringUtils.isBlank(name)) {
            throw new SwazzleManifestException("Method name is null or blank.");
        } else if (StringUtils.isBlank(signature)) {
            throw new SwazzleManifestException("Method signature is null or blank.");
        } else if (StringUtils.isBlank(body)) {
            throw new SwazzleManifestException("Method body is null or blank.");
        }
    }

    public SwazzleManifest getSwazzleManifest() {
        return swazzleManifest;
    }

    public SwazzleClass getSwazzleClass() {
        // Returns null when the owner is an interface.
        return clazz;
    }

    public SwazzleInterface getSwazzleInterface() {
        // Returns null when the owner is a class.
        return iface;
    }

    /**
     * Owners key their method maps by this name joined directly to the signature.
     */
    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, name, signature, body);
    }
}
