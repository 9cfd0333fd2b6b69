/*
 * Rebuilds the whole transform output for a non-incremental build. run first deletes all earlier
 * output, then passes every directory input and every JAR input, whatever its status, to the
 * processing methods inherited from SwazzleTransformer, directories first.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.List;
import java.util.stream.Collectors;

import javassist.ClassPool;

/**
 * A non-incremental transformation execution.
 */
class NonIncrementalSwazzleTransformer extends SwazzleTransformer {

    private final static Logger logger = Logger.newLogger(NonIncrementalSwazzleTransformer.class);

    NonIncrementalSwazzleTransformer(ConfigStore configStore, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) throws Exception {
        super(configStore, transform, classPool, swazzler);
    }

    @Override
    void run(TransformInvocation invocation) throws Exception {
        // Clearing first is needed because inputs are not checked for removal; without it, output
        // from inputs dropped since the last build would remain.
        invocation.getOutputProvider().deleteAll();
        logger.info("Cleared transform output files.");

        logger.info("Swazzling all project input sources.");

        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);

        logger.info("All project sources have been processed by the swazzler.");
    }

    void swazzleDirectoryInputs(TransformInvocation invocation) throws Exception {
        logger.info("Swazzling all directory inputs.");
        long startTime = System.currentTimeMillis();

        TransformOutputProvider outputProvider = invocation.getOutputProvider();

        // No status filtering: every directory input is fully reprocessed.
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

        // Unlike the incremental path, JARs are not filtered by status, so all are processed
        // again.
        List<JarInput> jarInputs = invocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream())
                .collect(Collectors.toList());

        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(context, outputProvider, jarInput);
        }

        logger.info(String.format(
                "Completed swazzling of all JAR inputs in %dms.",
                System.currentTimeMillis() - startTime));
    }
}
