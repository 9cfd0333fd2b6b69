package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Constants;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleClass;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleInterface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * The {@link SwazzleExecutor} ingests a Java class file, injects the swazzling directives
 * that match the class and writes the resulting class file. Classes are loaded through the
 * given {@link ClassPool} instance and swazzled by the given {@link Swazzler}.
 */
public class SwazzleExecutor {
    /**
     * Flag to indicate that the class being processed by the swazzler should be detached
     * after the processing is complete. The mainly prevent the classes from being persisted
     * in the {@link ClassPool} instance and instead to be garbage collected.
     */
    public static final int FLAG_DETACH_CLASS = 1 << 0;

    /**
     * The pool keeps every class made from a file. Without FLAG_DETACH_CLASS those classes stay
     * cached in it for the life of the pool.
     */
    final ClassPool classPool;
    final Swazzler swazzler;

    /**
     * Both collaborators are required, so a missing one fails here rather than partway through
     * swazzleFile.
     */
    public SwazzleExecutor(final ClassPool classPool,
                    final Swazzler swazzler) {
        // Validate the parameters.
        if (classPool == null)
            throw new IllegalArgumentException("Class pool instance is null.");
        if (swazzler == null)
            throw new IllegalArgumentException("Swazzler instance is null.");
        // Set the instance variables.
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    /**
     * Processes a class from its class file and writes the morphed class file in the given
     * directory.
     *
     * @param inputFile The input class file.
     * @param outputDir The output swazzled class file directory.
     * @param flags The flags indicating the execution of the processing.
     * @throws SwazzlerException If a problem occurred during the processing.
     */
    public void swazzleFile(final File inputFile,
                            final File outputDir,
                            final int flags) throws SwazzlerException {
        // Validate parameters.
        if (outputDir == null)
            throw new IllegalArgumentException("Destination directory is null.");
        // Bad arguments raise IllegalArgumentException. A missing or non-class input file raises
        // SwazzlerException instead.
        if (inputFile == null)
            throw new IllegalArgumentException("Class file is null.");
        // Validate if the destination directory exists.
        if (!outputDir.exists())
            throw new IllegalArgumentException("Destination directory does not exist: " + outputDir.getPath());
        // Check if the input file is valid.
        if (!inputFile.exists())
            throw new SwazzlerException("Input file does not exist: " + inputFile);
        // Only the name suffix is checked. A malformed class file surfaces later from makeClass,
        // wrapped in a SwazzlerException by the outer catch.
        if (!inputFile.getName().endsWith(Constants.FILE_EXTENSION_CLASS))
            throw new SwazzlerException("Input file is not a Java class file: " + inputFile);
        // Process the class.
        try {
            // Make a Javassist class from the input file stream.
            CtClass clazz = null;
            // The stream is declared outside the inner try so the finally block can close it even
            // when makeClass throws. A class with no matching directive is still written to the
            // output directory unchanged.
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
                clazz = classPool.makeClass(dis);
            } finally {
                // Close the stream, if needed.
                if (dis != null) {
                    // A failure while closing is also wrapped by the outer catch, and the class is
                    // then not written.
                    dis.close();
                }
            }
            // Validate that the class was loaded correctly.
            if (clazz == null)
                throw new SwazzlerException("Class could not be loaded from file: " + inputFile.getPath());
            // Check if the class has a matching swazzle directive.
            final SwazzleClass swazzleClass = swazzler.getSwazzleManifestClass(clazz);
            // Swazzle the class if needed.
            if (swazzleClass != null) {
                // Defrost the class fields to allow changes to be made to it. Changes are made
                // in the swazzler object.
                clazz.defrost();
                // Inject the swazzling changes into the class.
                swazzler.swazzleClass(clazz, swazzleClass);
            }
            // Swazzle the class with the directive of an interface it implements, if any.
            final SwazzleInterface swazzleInterface = swazzler.getSwazzleManifestInterface(clazz);
            if (swazzleInterface != null) {
                clazz.defrost();
                swazzler.swazzleInterface(clazz, swazzleInterface);
            }
            // Flush the changes made to the class into the file.
            clazz.writeFile(outputDir.getPath());
            // Detach the class, if directed.
            if ((flags & FLAG_DETACH_CLASS) != 0x0)
                clazz.detach();
        } catch(Exception exc) {
            // Throw a wrapped swazzler exception.
            throw new SwazzlerException("An exception was thrown while swazzling the class.", exc);
        }
    }
}
