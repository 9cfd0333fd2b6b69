/*
 * Gradle transform that rewrites compiled classes from the project, its subprojects and external
 * libraries. Each transform call builds a fresh javassist class pool from the boot classpath, the
 * inputs and the referenced inputs, then picks an incremental or non-incremental transformer
 * according to the invocation and runs it with that pool and a Swazzler built once in the
 * constructor. Every failure leaves transform as a SwazzleTransformException.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.NotFoundException;

/**
 * An Android Gradle Transform that applies the Embrace Gradle Swazzler to input
 * dependencies.
 */
public class SwazzleTransform extends Transform {

    private final static Logger logger = Logger.newLogger(SwazzleTransform.class);

    static final String NAME = "swazzle";

    /**
     * Only compiled classes are taken in and given back; resources are not part of this transform.
     */
    static final Set<QualifiedContent.ContentType> INPUT_TYPES =
            Collections.unmodifiableSet(
                    new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));

    static final Set<QualifiedContent.ContentType> OUTPUT_TYPES =
            Collections.unmodifiableSet(
                    new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));

    /**
     * Covers the app's own classes, subproject classes and external library classes.
     */
    static final Set<QualifiedContent.Scope> SCOPES =
            Collections.unmodifiableSet(
                    new HashSet<>(Arrays.asList(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS,
                            QualifiedContent.Scope.EXTERNAL_LIBRARIES)));

    final ConfigStore configStore;
    final BaseExtension extension;
    /**
     * Not final, because transform replaces it on each call; registerPathsWithClassPool reads it,
     * so it works only after transform has created the pool.
     */
    ClassPool classPool;
    final Swazzler swazzler;

    /**
     * The null checks throw IllegalArgumentException directly, outside the wrapping try; other
     * setup failures become SwazzleTransformException.
     */
    public SwazzleTransform(ConfigStore configStore, BaseExtension extension) throws SwazzleTransformException {
        if (configStore == null) {
            throw new IllegalArgumentException("Config store instance is null.");
        } else if (extension == null) {
            throw new IllegalArgumentException("Extension instance is null.");
        }
        try {
            this.configStore = configStore;
            this.extension = extension;
            // The manifest is built from the config store once, and this Swazzler is reused by
            // every invocation.
            this.swazzler = new Swazzler(configStore, SwazzleManifest.buildSwazzleManifest(configStore));
        } catch (Exception e) {
            throw new SwazzleTransformException("An exception was thrown while initializing the SwazzleTransform instance.", e);
        }
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return INPUT_TYPES;
    }

    @Override
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return OUTPUT_TYPES;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return SCOPES;
    }

    @Override
    public boolean isIncremental() {
        // Declaring support lets the build request incremental runs; transform still checks each
        // invocation, since a full run may be requested.
        return true;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final void transform(TransformInvocation invocation) {
        try {
            try {
                long startTime = System.currentTimeMillis();
                // Each invocation, one per variant, gets its own pool, so no path or class of an
                // earlier one is found first. true appends the system class path to the pool.
                classPool = new ClassPool(true);
                logger.info("Populating class pool from input dependencies.");
                // The boot classpath is appended before the inputs, so platform classes resolve
                // even when the inputs reference them without bundling them.
                registerPathsWithClassPool(
                        extension.getBootClasspath().stream()
                                .map(path -> path.toString())
                                .collect(Collectors.toList()));
                registerInputsWithClassPool(invocation.getInputs());
                // Referenced inputs are only readable, not rewritten; adding them lets the pool
                // resolve types the processed classes depend on.
                registerInputsWithClassPool(invocation.getReferencedInputs());
                logger.info(String.format(
                        "All input dependencies successfully added to the class pool in %dms.",
                        System.currentTimeMillis() - startTime));
            } catch (NotFoundException e) {
                // appendClassPath throws NotFoundException for a path it cannot use; the wrapped
                // exception is then caught by the outer handler and wrapped a second time.
                throw new SwazzleTransformException("An exception was thrown while attempting to register " +
                        "dependencies with the class pool.", e);
            }

            SwazzleTransformer transformer = null;
            // The invocation's own flag decides, so a clean or full build uses the non-incremental
            // path even though isIncremental returns true.
            if (invocation.isIncremental()) {
                logger.info("Executing swazzle transformer: INCREMENTAL");
                transformer = new IncrementalSwazzleTransformer(configStore, this, classPool, swazzler);
            } else {
                logger.info("Executing swazzle transformer: NON-INCREMENTAL");
                transformer = new NonIncrementalSwazzleTransformer(configStore, this, classPool, swazzler);
            }
            transformer.run(invocation);
        } catch (Exception e) {
            throw new SwazzleTransformException("An exception was thrown while attempting a swazzle transformation.", e);
        }
    }

    /**
     * Registers all input classes with the class pool.
     */
    void registerInputsWithClassPool(Collection<TransformInput> inputs) throws NotFoundException {
        // Flattens the JAR and directory inputs of each TransformInput into file paths. Both kinds
        // are QualifiedContent, which holds the file.
        registerPathsWithClassPool(
                inputs.stream()
                        .map(input -> Arrays.asList(input.getJarInputs(), input.getDirectoryInputs()))
                        .flatMap(contentLists -> contentLists.stream())
                        .flatMap(contents -> contents.stream())
                        .map(content -> content.getFile().toString())
                        .collect(Collectors.toList()));
    }

    /**
     * Registers the given paths with the class pool.
     */
    void registerPathsWithClassPool(Collection<String> paths) throws NotFoundException {
        // Paths are appended in the given order, and lookup finds the first match, so earlier
        // paths win over later ones; an empty collection leaves the pool unchanged.
        for (String path : paths) {
            classPool.appendClassPath(path);
        }
    }
}
