package io.embrace.android.gradle.swazzler.util;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * Helpers for Javassist classes.
 */
public final class JavassistUtils {

    /**
     * Finds a method that the class itself declares, not one it inherits.
     *
     * @param clazz The class to search.
     * @param name The method name.
     * @param descriptor The JVM descriptor of the method, such as "(I)V".
     * @return The declared method, or null if the class doesn't declare it.
     */
    public static CtMethod findDeclaredMethod(final CtClass clazz, final String name, final String descriptor) {
        // Validate the parameters.
        if (clazz == null)
            throw new IllegalArgumentException("Class is null.");
        for (final CtMethod method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getSignature().equals(descriptor))
                return method;
        }
        return null;
    }

    /**
     * Private constructor so this holder of helpers is never instantiated.
     */
    private JavassistUtils() {}
}
