/*
 * Wires a DependencyManager with the okhttp3 and Embrace SDK resolvers over default.yaml into a
 * plain Java project and registers it as a Gradle listener. Each test fires the hook by resolving
 * an empty detached configuration, then reads compile back as group:name:version strings. The
 * tests fix when libraries are added: core on the first resolution only, and the okhttp3 support
 * library only for com.squareup.okhttp3:okhttp at 3.3 or above.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Before;
import org.junit.Test;

public class DependencyManagerTest {

    /**
     * Coordinates the resolvers are expected to add under the default configuration.
     */
    private static final String CORE = "io.embrace.android:core:1.0.0";
    private static final String OKHTTP3 = "io.embrace.android:okhttp3:1.0.0";

    private Project project;
    private ConfigStore configStore;

    @Before
    public void registerTheManagerAsThePluginDoes() throws Exception {
        project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("java");
        configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources("/config/default.yaml")));
        final DependencyManager dependencyManager = new DependencyManager(configStore, project);
        dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(configStore));
        dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(configStore));
        // Resolution listeners are how the manager hears of a resolution; without this line no
        // test sees any added library.
        project.getGradle().addListener(dependencyManager);
    }

    private List<String> resolveAndListCompile() {
        project.getConfigurations().detachedConfiguration().resolve();
        return project.getConfigurations().getByName("compile").getDependencies().stream()
                .map(dependency -> dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion())
                .collect(Collectors.toList());
    }

    @Test
    public void coreLibraryIsAddedOnTheFirstResolutionOnly() {
        // No okhttp is declared yet, so core is the only entry.
        assertEquals(Arrays.asList(CORE), resolveAndListCompile());
        // The manager has removed itself, so a later resolution adds nothing.
        project.getDependencies().add("compile", "com.squareup.okhttp3:okhttp:3.9.1");
        // 3.9.1 qualifies in the next test, so its absence here shows the hook no longer runs.
        assertFalse(resolveAndListCompile().contains(OKHTTP3));
    }

    @Test
    public void okHttp3LibraryIsAddedForASupportedOkHttp() {
        project.getDependencies().add("compile", "com.squareup.okhttp3:okhttp:3.9.1");
        assertTrue(resolveAndListCompile().contains(OKHTTP3));
    }

    @Test
    public void okHttp3LibraryIsNotAddedForAnOldOkHttp() {
        project.getDependencies().add("compile", "com.squareup.okhttp3:okhttp:3.2.0");
        assertFalse(resolveAndListCompile().contains(OKHTTP3));
    }

    @Test
    public void okHttpVersionsFrom33AreSupported() {
        // Accepted: a bare 3.3, a two-digit minor 3.10 that a text comparison with 3.3 would
        // reject, a new major and the dynamic 3.+. Rejected below: 2.x, minors under 3, and an
        // empty version.
        for (final String version : new String[] {"3.3.0", "3.10.0", "3.3", "4.0.0", "3.+"}) {
            assertTrue(version, OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(
                    project.getDependencies().create("com.squareup.okhttp3:okhttp:" + version)));
        }
        for (final String version : new String[] {"2.7.5", "3.0.0", "3.2", ""}) {
            assertFalse(version, OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(
                    project.getDependencies().create("com.squareup.okhttp3:okhttp:" + version)));
        }
        // The older com.squareup.okhttp group is refused even at a qualifying version.
        assertFalse(OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(
                project.getDependencies().create("com.squareup.okhttp:okhttp:3.9.1")));
    }
}
