package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleClass;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleConstructor;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleInterface;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleMethod;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Map;
import java.util.regex.Matcher;

import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;

/**
 * Performs the bytecode injection operations described by the swazzling directives defined
 * inside the swazzle manifest.
 */
public final class Swazzler {
    final ConfigStore configStore;
    final SwazzleManifest swazzleManifest;
    /**
     * Both maps are looked up by CtClass.getName(), so their keys must be fully qualified names in
     * that form.
     */
    final Map<String, SwazzleClass> manifestClasses;
    final Map<String, SwazzleInterface> manifestInterfaces;
    /**
     * Appended to the name of a renamed original method. The result has to differ from the
     * original name, because the new method is added under that original name with the same
     * signature.
     */
    final String methodSuffix;

    public Swazzler(final ConfigStore configStore,
                    final SwazzleManifest manifest) {
        // Validate configuration parameters.
        if (configStore == null)
            throw new IllegalArgumentException("Config store instance is null.");
        if (manifest == null)
            throw new IllegalArgumentException("Swazzle manifest instance is null.");
        // Set the configuration objects.
        this.configStore = configStore;
        this.swazzleManifest = manifest;
        // Get all of the manifest classes and interfaces from the manifest file.
        this.manifestClasses = this.swazzleManifest.getSwazzleClasses();
        this.manifestInterfaces = this.swazzleManifest.getSwazzleInterfaces();
        // Gets the method suffix.
        this.methodSuffix = this.swazzleManifest.getMethodSuffix();
    }

    /*
     * Returns the swazzle class object for the class or one of its parent classes. It will
     * walk up the super-class hierarchy up to the Object class trying to find a match in
     * the manifest. This allows it to associate swazzle directives to many children classes
     * that do not have a direct declaration in the manifest.
     */
    public SwazzleClass getSwazzleManifestClass(final CtClass clazz) throws Exception {
        if (clazz == null)
            throw new IllegalArgumentException("Input class is null.");
        // Attempt to match the manifest class to the provided class object. If
        // no match is found, then walk up the super-class hierarchy until a match
        // is found or the root class object of Object is encountered.
        for (CtClass current = clazz; current != null; current = current.getSuperclass()) {
            // The nearest class in the hierarchy wins, so an entry for a subclass shadows one for
            // its parent. getSuperclass returns null past java.lang.Object, which ends the loop.
            // It throws if a super-class cannot be found in the pool.
            final SwazzleClass manifestClass = manifestClasses.get(current.getName());
            // A match found, so return the manifest class object.
            if (manifestClass != null)
                return manifestClass;
        }
        // Nothing was found, so return null.
        return null;
    }

    /**
     * Returns the swazzle interface object for the first interface directly implemented by
     * the class that has a declaration in the manifest.
     *
     * @param clazz The Javassist {@link CtClass} object whose interfaces are checked.
     * @return The matching manifest interface object, or null if none matches.
     * @throws Exception If the interfaces of the class could not be resolved.
     */
    public SwazzleInterface getSwazzleManifestInterface(final CtClass clazz) throws Exception {
        // Only interfaces declared directly on this class are checked, in declaration order.
        // Super-interfaces and interfaces of super-classes are not considered.
        if (clazz == null)
            throw new IllegalArgumentException("Input class is null.");
        // Get the list of all interfaces for the class. Then for each interface, check and
        // see if it exists in the manifest.
        for (final CtClass iface : clazz.getInterfaces()) {
            // Attempt to find the interface in the manifest.
            SwazzleInterface manifestInterface = manifestInterfaces.get(iface.getName());
            if (manifestInterface != null)
                return manifestInterface;
        }
        return null;
    }

    /**
     * Performs the swazzling of the provided class using the {@link SwazzleClass} object
     * from the manifest for the class.
     *
     * @param clazz The Javassist {@link CtClass} object to swazzle.
     * @param swazzleClass The Swazzle manifest class object that contains the swazzling
     *                     directives for the given class.
     * @throws Exception If a problem occurred during the processing.
     */
    public void swazzleClass(final CtClass clazz,
                             final SwazzleClass swazzleClass) throws Exception {
        if (clazz == null)
            throw new IllegalArgumentException("Input class is null.");
        if (swazzleClass == null)
            throw new IllegalArgumentException("SwazzleClass is null.");
        // Swazzle each of the constructors and methods in the class.
        for (final SwazzleConstructor swazzleConstructor : swazzleClass.getSwazzleConstructors().values())
            swazzleConstructor(clazz, swazzleConstructor);
        // Constructors are all swazzled before any method. Within each group, the order follows
        // the manifest map's iteration order.
        for (final SwazzleMethod swazzleMethod : swazzleClass.getSwazzleMethods().values())
            swazzleMethod(clazz, swazzleMethod);
    }

    /**
     * Performs the swazzling of the provided class using the {@link SwazzleInterface} object
     * from the manifest for the class.
     *
     * @param clazz The Javassist {@link CtClass} object to swazzle.
     * @param swazzleInterface The Swazzle manifest interface object that contains the swazzling
     *                     directives for the given class.
     * @throws Exception If a problem occurred during the processing.
     */
    public void swazzleInterface(final CtClass clazz,
                                 final SwazzleInterface swazzleInterface) throws Exception {
        if (clazz == null)
            throw new IllegalArgumentException("Input class is null.");
        if (swazzleInterface == null)
            throw new IllegalArgumentException("SwazzleInterface is null.");
        // Swazzle each of the constructors and methods in the interface.
        for (final SwazzleConstructor swazzleConstructor : swazzleInterface.getSwazzleConstructors().values())
            swazzleConstructor(clazz, swazzleConstructor);
        // Same order as swazzleClass: constructors first, then methods.
        for (final SwazzleMethod swazzleMethod : swazzleInterface.getSwazzleMethods().values())
            swazzleMethod(clazz, swazzleMethod);
    }

    /*
     * Swazzles a constructor for the given class into the bytecode.
     */
    void swazzleConstructor(final CtClass clazz,
                            final SwazzleConstructor swazzleConstructor) throws Exception {
        // Get the constructor that is being swazzled into the bytecode.
        final CtConstructor targetConstructor = clazz.getConstructor(swazzleConstructor.getSignature());
        // Get the swazzle statements for the constructor.
        final String preSuperStatement = swazzleConstructor.getPreSuper();
        // getConstructor takes a JVM descriptor and throws if no constructor matches. Blank
        // directives below are skipped.
        final String postSuperStatement = swazzleConstructor.getPostSuper();
        final String postBodyStatement = swazzleConstructor.getPostBody();
        final String bodyStatement = swazzleConstructor.getBody();
        // Inject the statements into the various places of the constructor.
        if (!StringUtils.isBlank(preSuperStatement))
            targetConstructor.insertBefore(preSuperStatement);
        // insertBefore runs ahead of the super() or this() call, while insertBeforeBody runs after
        // it.
        if (!StringUtils.isBlank(postSuperStatement))
            targetConstructor.insertBeforeBody(postSuperStatement);
        // insertAfter code runs at each normal return of the constructor.
        if (!StringUtils.isBlank(postBodyStatement))
            targetConstructor.insertAfter(postBodyStatement);
        if (!StringUtils.isBlank(bodyStatement)) {
            // The directive must be complete constructor source, including its declaration, not
            // just statements.
            final CtConstructor newConstructor = CtNewConstructor.make(bodyStatement, clazz);
            // setBody replaces the whole constructor body, including anything inserted by the
            // statements above.
            targetConstructor.setBody(newConstructor, null);
        }
    }

    /*
     * Swazzles a method defined by the provided SwazzleMethod object into the bytecode for the
     * given class.
     */
    void swazzleMethod(final CtClass clazz,
                       final SwazzleMethod swazzleMethod) throws Exception {
        // A null result means the class does not declare the method itself, so the method is
        // treated as inherited.
        final CtMethod targetMethod = JavassistUtils.findDeclaredMethod(clazz, swazzleMethod.getName(),
            swazzleMethod.getSignature());
        // This is the name the $.METHOD macro expands to.
        String methodName;
        // If the base method was found in the current class, then this a match under the same
        // class. Otherwise, the methods is defined in and inherited from one of the super-classes
        // and the bindings must be made specifically to the super-class method in the body of
        // the child class using the 'super' keyword.
        if (targetMethod != null) {
            // Update the target method's name to drop the visibility of the method
            // and change its name to access it later in an override method.
            methodName = targetMethod.getName() + methodSuffix;
            // The original is renamed to free its name for the new method. For example, with
            // suffix "_orig", onCreate becomes onCreate_orig, and the new onCreate calls
            // onCreate_orig.
            targetMethod.setName(methodName);
            // Making it private means the renamed original can only be called from within this
            // class.
            targetMethod.setModifiers(Modifier.setPrivate(targetMethod.getModifiers()));
        } else {
            // Get the name of the base for the method in the method body for the super method.
            methodName = SwazzleConstants.JAVA_KEYWORD_PREFIX_SUPER + swazzleMethod.getName();
        }
        // Process all of the macros in the swazzle method body and replace them with the
        // resolved values. Text between quotes is matched separately and left unchanged.
        final Matcher matcher = SwazzleConstants.SWAZZLE_MACRO_PATTERN.matcher(swazzleMethod.getBody());
        // A buffer to fill with the processed directive statements.
        final StringBuffer methodText = new StringBuffer();
        // Process all macros in the method.
        while (matcher.find()) {
            // Gets the matched macro; it is null for quoted string literals.
            final String macroText = matcher.group(1);
            // group(1) is null for quoted literals and escaped quotes. They are not appended here,
            // and the next appendReplacement or appendTail copies them through unchanged.
            if(macroText != null) {
                switch (macroText) {
                    case SwazzleConstants.SWAZZLE_MACRO_METHOD:
                        // quoteReplacement stops a '$' or '\' in the name from being read as a
                        // group reference. Body "return $.METHOD(a);" becomes "return
                        // onCreate_orig(a);", or "return super.onCreate(a);" for an inherited
                        // method.
                        matcher.appendReplacement(methodText, Matcher.quoteReplacement(methodName));
                        break;
                    default:
                        // Reached only if a macro is added to SWAZZLE_ALL_MACROS without a
                        // matching case here.
                        throw new SwazzlerException(String.format("Unknown macro in method swazzle directive " +
                                                                  "definition {macro=%s, class=%s, method=%s}.",
                            macroText, clazz.getName(), targetMethod.getName()));
                }
            }
        }
        // Copies the text after the last replaced macro, including any skipped literals.
        matcher.appendTail(methodText);
        // Insert the swazzled method into the class.
        final CtMethod newMethod = CtNewMethod.make(methodText.toString(), clazz);
        // The directive body must be complete method source. Javassist rejects a second method
        // with the same name and signature, which is why a declared original is renamed first.
        clazz.addMethod(newMethod);
    }
}
