package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.BaseExtension;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.rules.TemporaryFolder;

/**
 * Makes Gradle projects with the real Android application plugin applied, over an SDK folder
 * that holds only the descriptors the plugin reads and an empty android.jar.
 */
public final class AndroidProjects {

    /**
     * The SDK folder: AGP loads one SDK for the whole JVM, so every project shares it.
     */
    private static File sdk;

    public static synchronized Project create(TemporaryFolder temp) throws IOException {
        if (sdk == null) {
            sdk = Files.createTempDirectory("sdk").toFile();
            write(new File(sdk, "platforms/android-23/source.properties"),
                    "Pkg.Revision=3\nAndroidVersion.ApiLevel=23\nPlatform.Version=6.0\nLayoutlib.Api=15\nLayoutlib.Revision=1\n");
            write(new File(sdk, "platforms/android-23/build.prop"),
                    "ro.build.version.sdk=23\nro.build.version.release=6.0\nro.build.version.codename=REL\n");
            new JarOutputStream(Files.newOutputStream(new File(sdk, "platforms/android-23/android.jar").toPath())).close();
            write(new File(sdk, "build-tools/26.0.2/source.properties"), "Pkg.Revision=26.0.2\n");
        }
        final File projectDir = temp.newFolder("app");
        write(new File(projectDir, "local.properties"), "sdk.dir=" + sdk.getPath() + "\n");
        final Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        project.getPluginManager().apply("com.android.application");
        final BaseExtension android = (BaseExtension) project.getExtensions().getByName("android");
        android.setCompileSdkVersion(23);
        android.setBuildToolsVersion("26.0.2");
        return project;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private AndroidProjects() {}
}
