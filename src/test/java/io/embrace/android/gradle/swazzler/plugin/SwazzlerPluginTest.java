/*
 * Applies the plugin by its id to an Android app project from AndroidProjects and checks that it
 * registers a SwazzleTransform and hooks dependency resolution so the core library appears in
 * compile; applied to a project with only the java plugin, it must throw SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertTrue;

import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.AndroidProjects;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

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
        final Project project = AndroidProjects.create(temp);
        project.getPluginManager().apply("io.embrace.android.gradle.swazzler");

        final BaseExtension android = (BaseExtension) project.getExtensions().getByName("android");
        assertTrue(android.getTransforms().stream().anyMatch(transform -> transform instanceof SwazzleTransform));
        // The dependency manager is listening: a resolution adds the core library.
        project.getConfigurations().detachedConfiguration().resolve();
        // The detached configuration is empty, so resolving it only fires the resolution hook; the
        // added dependency is then found in compile by its name.
        assertTrue(project.getConfigurations().getByName("compile").getDependencies().stream()
                .anyMatch(dependency -> "core".equals(dependency.getName())));
    }

    @Test(expected = SwazzlerException.class)
    public void appliedWithoutTheAndroidPluginFails() {
        final Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("java");
        new SwazzlerPlugin().apply(project);
    }
}
