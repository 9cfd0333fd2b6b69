/*
 * Updates the transform output for an incremental build by handling only what changed. run
 * swazzles directory inputs first, then JAR inputs. For directories, each changed entry maps to
 * the same relative path under the output folder: added or changed class files go through the
 * shared swazzle executor, other entries and failed swazzles are copied as they are, and removed
 * entries have their output deleted. JARs are passed to the base class when added or changed and
 * have their output JAR deleted when removed.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Constants;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javassist.ClassPool;

/**
 * An incremental transformation execution.
 */
class IncrementalSwazzleTransformer extends SwazzleTransformer {

    private final static Logger logger = Logger.newLogger(IncrementalSwazzleTransformer.class);

    static final String DIR_TMP_SWAZZLE = "swazzle";

    IncrementalSwazzleTransformer(ConfigStore configStore, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) throws Exception {
        super(configStore, transform, classPool, swazzler);
    }

    /**
     * Directory inputs are handled before JAR inputs; any failure propagates to
     * SwazzleTransform.transform.
     */
    @Override
    void run(TransformInvocation invocation) throws Exception {
        logger.info("Swazzling all project input sources.");

        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);

        logger.info("All project sources have been processed by the swazzler.");
    }

    @Override
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput dirInput) throws SwazzleTransformException {
        // One output folder per directory input; each changed file lands at its relative path
        // inside it.
        File destDir = Paths.get(getOutputFile(outputProvider, dirInput).getPath()).toFile();
        // Only the entries the build reports as changed are visited, so files untouched since the
        // last run keep their earlier output.
        for (final Map.Entry<File, Status> fileStatusEntry : dirInput.getChangedFiles().entrySet()) {
            boolean shouldCopyFile = false;
            File srcFile = fileStatusEntry.getKey();
            // Keeps the path relative to the input root: with input root /in and source
            // /in/a/B.class, the target is destDir/a/B.class.
            File destFile = Paths.get(destDir.getPath(),
                    Paths.get(dirInput.getFile().getPath())
                            .relativize(Paths.get(srcFile.getPath()))
                            .toString()).toFile();
            Status status = fileStatusEntry.getValue();
            try {
                switch (status) {
                    case ADDED:
                    case CHANGED:
                        // Directories and non-class files are never swazzled; they are copied
                        // unchanged.
                        if (!srcFile.isFile() || !srcFile.getName().endsWith(Constants.FILE_EXTENSION_CLASS)) {
                            shouldCopyFile = true;
                        } else {
                            try {
                                logger.debug(String.format(
                                        "Swazzling file from directory input {reason=%s, src=%s, dest=%s}.",
                                        status, srcFile, destFile));
                                // The executor writes the result under destDir itself, which is
                                // why destFile is used only in the log message here.
                                swazzleExecutor.swazzleFile(srcFile, destDir, SwazzleExecutor.FLAG_DETACH_CLASS);
                            } catch (SwazzlerException e) {
                                logger.debug(String.format(
                                        "An exception was thrown while swazzling file and will be ignored {src=%s, dest=%s}",
                                        srcFile, destFile, e));
                                shouldCopyFile = true;
                            }
                        }
                        // When the source is a single file, the walk visits just that file.
                        // relativize then yields an empty path, so the copy target is destFile
                        // itself, and its folder is made first. A directory source is recreated
                        // under destFile.
                        if (shouldCopyFile) {
                            destFile.getParentFile().mkdirs();
                            final Path srcDir = Paths.get(srcFile.getPath());
                            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
                                @Override
                                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                    // REPLACE_EXISTING lets a changed file overwrite the output
                                    // written by an earlier run.
                                    Files.copy(
                                            file,
                                            Paths.get(destFile.getPath(), srcDir.relativize(file).toString()),
                                            StandardCopyOption.REPLACE_EXISTING);
                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                                    // Each directory is created before its files are visited.
                                    Paths.get(destFile.getPath(), srcDir.relativize(dir).toString())
                                            .toFile()
                                            .mkdirs();
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }
                        break;
                    case REMOVED:
                        // Deletes the output at the mirrored path; if that output is absent,
                        // Files.delete throws an IOException, which is wrapped below.
                        logger.debug(String.format(
                                "Removing file from directory input {reason=%s, file=%s}.",
                                status, destFile.getPath()));
                        Files.delete(Paths.get(destFile.getPath()));
                        break;
                    case NOTCHANGED:
                    // NOTCHANGED entries leave the earlier output in place.
                    default:
                        // do nothing
                }
            } catch (IOException e) {
                throw new SwazzleTransformException(
                        String.format("An exception was thrown while swazzling the directory " +
                                        "dependency {src=%s, dest=%s}.",
                                srcFile,
                                destDir),
                        e);
            }
        }
    }

    @Override
    public void swazzleJarInput(Context context, TransformOutputProvider outputProvider, JarInput jarInput) throws SwazzleTransformException {
        File jarFile = jarInput.getFile();
        Status status = jarInput.getStatus();
        try {
            switch (status) {
                case ADDED:
                case CHANGED:
                    logger.debug(String.format("Swazzling JAR input {reason=%s, src=%s}.", status, jarFile));
                    super.swazzleJarInput(context, outputProvider, jarInput);
                    break;
                case REMOVED:
                    logger.debug(String.format("Removing JAR input {reason=%s, file=%s}.", status, jarFile));
                    // Deletes the output location the provider gives for this JAR, so a removed
                    // library leaves no swazzled copy behind.
                    Files.delete(Paths.get(getOutputFile(outputProvider, jarInput).getPath()));
                    break;
                case NOTCHANGED:
                default:
                    // do nothing
            }
        } catch (IOException e) {
            throw new SwazzleTransformException(
                    "An exception was thrown while swazzling the JAR dependency: " + jarFile, e);
        }
    }

    /**
     * Every directory input is passed on, even one with no changes, because changes are filtered
     * per file inside swazzleDirectoryInput.
     */
    void swazzleDirectoryInputs(TransformInvocation invocation) throws Exception {
        logger.info("Swazzling all directory inputs.");
        long startTime = System.currentTimeMillis();

        TransformOutputProvider outputProvider = invocation.getOutputProvider();

        List<DirectoryInput> dirInputs = invocation.getInputs().stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
                .collect(Collectors.toList());

        for (DirectoryInput dirInput : dirInputs) {
            swazzleDirectoryInput(outputProvider, dirInput);
        }

        logger.info(String.format(
                "Completed swazzling of all directory inputs in %dms.",
                System.currentTimeMillis() - startTime));
    }

    void swazzleJarInputs(TransformInvocation invocation) throws Exception {
        logger.info("Swazzling all JAR inputs.");
        long startTime = System.currentTimeMillis();

        Context context = invocation.getContext();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();

        // Unchanged JARs are dropped here, so their earlier output is kept and they are not
        // reprocessed.
        List<JarInput> jarInputs = invocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream())
                .filter(input -> input.getStatus() != Status.NOTCHANGED)
                .collect(Collectors.toList());

        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(context, outputProvider, jarInput);
        }

        logger.info(String.format(
                "Completed swazzling of all JAR inputs in %dms.",
                System.currentTimeMillis() - startTime));
    }
}
