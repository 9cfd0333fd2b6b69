/*
 * Holds one constructor directive: a required signature plus four optional code fragments (body,
 * pre-super, post-super, post-body), each read as a plain string from the directive map. There are
 * two constructors, one for a class parent and one for an interface parent. Whichever one runs
 * sets its own parent field and leaves the other null, so callers should check which parent is
 * present before using it. Parent objects key these instances by their signature.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Map;

/**
 * Represents a Swazzle constructor.
 */
public class SwazzleConstructor {

    /**
     * YAML Directive Properties.
     */
    public static final String KEY_CONSTRUCTOR_SIGNATURE = "signature";
    public static final String KEY_CONSTRUCTOR_BODY = "body";
    /**
     * Each of these keys is optional; an absent key leaves the matching field null rather than
     * empty.
     */
    public static final String KEY_CONSTRUCTOR_PRE_SUPER = "pre-super";
    public static final String KEY_CONSTRUCTOR_POST_SUPER = "post-super";
    public static final String KEY_CONSTRUCTOR_POST_BODY = "post-body";

    private static final String FORMAT_TO_STRING = "{signature=%s, body=%s, pre-super=%s, post-super=%s, post-body=%s}";

    /**
     * Deserialized Properties.
     */
    final SwazzleManifest swazzleManifest;
    /**
     * Set only by the class-parent constructor; it is null when the parent is an interface.
     */
    final SwazzleClass clazz;
    /**
     * Set only by the interface-parent constructor; it is null when the parent is a class.
     */
    final SwazzleInterface iface;
    final String signature;
    final String body;
    final String preSuper;
    final String postSuper;
    final String postBody;

    /**
     * Creates a new Swazzle constructor instance.
     *
     * @param swazzleManifest The parent SwazzleManifest.
     * @param clazz           The parent SwazzleClass.
     * @param constructor     The map containing KEY_CONSTRUCTOR_SIGNATURE, KEY_CONSTRUCTOR_BODY, KEY_CONSTRUCTOR_PRE_SUPER,
     *                        KEY_CONSTRUCTOR_POST_SUPER, KEY_CONSTRUCTOR_POST_BODY properties.
     * @throws SwazzleManifestException Thrown when the constructor cannot be properly instantiated.
     */
    SwazzleConstructor(SwazzleManifest swazzleManifest, SwazzleClass clazz, Map<String, Object> constructor)
            throws SwazzleManifestException {

        // verify parameters
        if (swazzleManifest == null) {
            throw new IllegalArgumentException("SwazzleManifest instance is null.");
        } else if (clazz == null) {
            throw new IllegalArgumentException("SwazzleClass instance is null.");
        } else if (constructor == null) {
            throw new IllegalArgumentException("SwazzleManifest constructor map is null.");
        }

        // deserialize
        this.swazzleManifest = swazzleManifest;
        this.clazz = clazz;
        // Set explicitly because a final field must be assigned on every constructor path; null
        // marks "no interface parent".
        this.iface = null;

        // Every value is cast to String, so a YAML value parsed as a number or a list throws
        // ClassCastException here instead of SwazzleManifestException.
        signature = (String) constructor.get(KEY_CONSTRUCTOR_SIGNATURE);
        body = (String) constructor.get(KEY_CONSTRUCTOR_BODY);
        preSuper = (String) constructor.get(KEY_CONSTRUCTOR_PRE_SUPER);
        postSuper = (String) constructor.get(KEY_CONSTRUCTOR_POST_SUPER);
        postBody = (String) constructor.get(KEY_CONSTRUCTOR_POST_BODY);

        // verify signature
        if (StringUtils.isBlank(signature)) {
            throw new SwazzleManifestException("Constructor signature is null or blank.");
        }
    }

    /**
     * Creates a new Swazzle constructor instance.
     *
     * @param swazzleManifest The parent SwazzleManifest.
     * @param iface           The parent SwazzleInterface.
     * @param constructor     The map containing KEY_CONSTRUCTOR_SIGNATURE, KEY_CONSTRUCTOR_BODY, KEY_CONSTRUCTOR_PRE_SUPER,
     *                        KEY_CONSTRUCTOR_POST_SUPER, KEY_CONSTRUCTOR_POST_BODY properties.
     * @throws SwazzleManifestException Thrown when the constructor cannot be properly instantiated.
     */
    SwazzleConstructor(SwazzleManifest swazzleManifest, SwazzleInterface iface, Map<String, Object> constructor)
            throws SwazzleManifestException {

        // verify parameters
        if (swazzleManifest == null) {
            throw new IllegalArgumentException("SwazzleManifest instance is null.");
        } else if (iface == null) {
            throw new IllegalArgumentException("SwazzleInterface instance is null.");
        } else if (constructor == null) {
            throw new IllegalArgumentException("SwazzleManifest constructor map is null.");
        }

        // deserialize
        this.swazzleManifest = swazzleManifest;
        // Mirror of the class-parent constructor: here the class parent is the one left null.
        this.clazz = null;
        this.iface = iface;

        signature = (String) constructor.get(KEY_CONSTRUCTOR_SIGNATURE);
        body = (String) constructor.get(KEY_CONSTRUCTOR_BODY);
        preSuper = (String) constructor.get(KEY_CONSTRUCTOR_PRE_SUPER);
        postSuper = (String) constructor.get(KEY_CONSTRUCTOR_POST_SUPER);
        postBody = (String) constructor.get(KEY_CONSTRUCTOR_POST_BODY);

        // verify signature
        if (StringUtils.isBlank(signature)) {
            throw new SwazzleManifestException("Constructor signature is null or blank.");
        }
    }

    public SwazzleManifest getSwazzleManifest() {
        return swazzleManifest;
    }

    public SwazzleClass getSwazzleClass() {
        return clazz;
    }

    public SwazzleInterface getSwazzleInterface() {
        return iface;
    }

    public String getSignature() {
        return signature;
    }

    public String getBody() {
        return body;
    }

    public String getPreSuper() {
        return preSuper;
    }

    public String getPostSuper() {
        return postSuper;
    }

    public String getPostBody() {
        return postBody;
    }

    @Override
    public String toString() {
        // Fragments that were absent print as "null", so the output shows which directive keys
        // were omitted.
        return String.format(FORMAT_TO_STRING, signature, body, preSuper, postSuper, postBody);
    }
}
