package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertTrue;

import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

import java.io.File;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwazzlerPluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void appliedToAnAndroidAppRegistersTheSwazzleTransform() throws Exception {
        final File projectDir = temp.newFolder("app");
        final File sdkDir = temp.newFolder("sdk");
        Files.write(new File(projectDir, "local.properties").toPath(),
                ("sdk.dir=" + sdkDir.getPath()).getBytes("UTF-8"));
        final Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        project.getPluginManager().apply("com.android.application");
        project.getPluginManager().apply("io.embrace.android.gradle.swazzler");

        final BaseExtension android = (BaseExtension) project.getExtensions().getByName("android");
        assertTrue(android.getTransforms().stream().anyMatch(transform -> transform instanceof SwazzleTransform));
    }

    @Test(expected = SwazzlerException.class)
    public void appliedWithoutTheAndroidPluginFails() {
        final Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("java");
        new SwazzlerPlugin().apply(project);
    }
}
