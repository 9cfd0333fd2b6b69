package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Constants;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

/**
 * The base of a swazzle transformation execution: it writes a directory or JAR input to its
 * transform output, with its classes swazzled and its other files copied.
 */
abstract class SwazzleTransformer {

    /**
     * Swazzles the class files of the inputs.
     */
    final SwazzleExecutor swazzleExecutor;

    /**
     * Creates the transformer, whose executor loads classes through the pool and swazzles them
     * with the swazzler.
     */
    SwazzleTransformer(ConfigStore configStore, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) throws Exception {
        if (configStore == null) {
            throw new IllegalArgumentException("Config store instance is null.");
        } else if (transform == null) {
            throw new IllegalArgumentException("Transform instance is null.");
        }
        this.swazzleExecutor = new SwazzleExecutor(classPool, swazzler);
    }

    /**
     * Runs the transformation of all inputs of the invocation.
     */
    abstract void run(TransformInvocation invocation) throws Exception;

    /**
     * Returns the output location of an input: a JAR file for a JAR input, else a folder.
     */
    File getOutputFile(TransformOutputProvider outputProvider, QualifiedContent content) {
        return outputProvider.getContentLocation(content.getName(), content.getContentTypes(), content.getScopes(),
                content instanceof JarInput ? Format.JAR : Format.DIRECTORY);
    }

    /**
     * Writes every file of a directory input to its output at the same relative path: classes
     * swazzled, and other files, or classes that fail to swazzle, copied.
     */
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput dirInput) throws SwazzleTransformException {
        final File destDir = getOutputFile(outputProvider, dirInput);
        final Path srcDir = dirInput.getFile().toPath();
        try (Stream<Path> walk = Files.walk(srcDir)) {
            Files.createDirectories(destDir.toPath());
            final List<Path> srcFiles = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (final Path srcFile : srcFiles) {
                if (!swazzleClassFile(srcFile.toFile(), destDir)) {
                    final Path destFile = destDir.toPath().resolve(srcDir.relativize(srcFile).toString());
                    Files.createDirectories(destFile.getParent());
                    Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new SwazzleTransformException("An exception was thrown while swazzling the directory input: "
                    + srcDir, e);
        }
    }

    /**
     * Writes a JAR input to its output JAR: classes swazzled, and other entries, or classes that
     * fail to swazzle, kept as they are. Classes pass through a scratch folder under the
     * context's temporary folder.
     */
    public void swazzleJarInput(Context context, TransformOutputProvider outputProvider, JarInput jarInput) throws SwazzleTransformException {
        final File destJar = getOutputFile(outputProvider, jarInput);
        try {
            Files.createDirectories(context.getTemporaryDir().toPath());
            Files.createDirectories(destJar.getParentFile().toPath());
            final Path scratch = Files.createTempDirectory(context.getTemporaryDir().toPath(), "swazzle");
            final File classesIn = new File(scratch.toFile(), "in");
            final File classesOut = Files.createDirectory(scratch.resolve("out")).toFile();
            try (JarFile jar = new JarFile(jarInput.getFile());
                 JarOutputStream output = new JarOutputStream(new FileOutputStream(destJar))) {
                for (final JarEntry entry : Collections.list(jar.entries())) {
                    output.putNextEntry(new JarEntry(entry.getName()));
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Extract the entry, swazzle it if it is a class, and write the result.
                    final File srcFile = new File(classesIn, entry.getName());
                    Files.createDirectories(srcFile.getParentFile().toPath());
                    try (InputStream input = jar.getInputStream(entry)) {
                        Files.copy(input, srcFile.toPath());
                    }
                    final File swazzledFile = new File(classesOut, entry.getName());
                    Files.copy(swazzleClassFile(srcFile, classesOut) && swazzledFile.isFile()
                            ? swazzledFile.toPath() : srcFile.toPath(), output);
                }
            } finally {
                // Drop the scratch folder.
                try (Stream<Path> walk = Files.walk(scratch)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        } catch (IOException e) {
            throw new SwazzleTransformException("An exception was thrown while swazzling the JAR input: "
                    + jarInput.getFile(), e);
        }
    }

    /**
     * Swazzles a class file into the output root.
     *
     * @return True if it was swazzled; false if it is not a class file or failed to swazzle.
     */
    boolean swazzleClassFile(File srcFile, File outputRoot) {
        if (!srcFile.getName().endsWith(Constants.FILE_EXTENSION_CLASS)) {
            return false;
        }
        try {
            swazzleExecutor.swazzleFile(srcFile, outputRoot, SwazzleExecutor.FLAG_DETACH_CLASS);
            return true;
        } catch (SwazzlerException e) {
            // A class that fails to swazzle is kept unchanged, so one bad class does not fail
            // the build.
            return false;
        }
    }
}
