/*
 * Collects DependencyResolver hooks and, as a Gradle dependency resolution listener, calls each
 * one, in the order added, with the project and the dependency set of the "compile" configuration,
 * before and after resolution. That set is looked up once in the constructor and shared by all
 * hooks. In afterResolve the manager removes itself as a Gradle listener, so its hooks run for one
 * resolution.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

public class DependencyManager implements DependencyResolutionListener {

    final static String CONFIGURATION_COMPILE = "compile";

    final Project project;
    final DependencySet dependencies;
    final List<DependencyResolver> resolvers = new ArrayList<>();

    /**
     * Every failure is wrapped in DependencyException, including the null checks and a project
     * with no "compile" configuration, for which getByName throws.
     */
    public DependencyManager(ConfigStore configStore, Project project) throws DependencyException {
        try {
            if (configStore == null) {
                throw new IllegalArgumentException("Config store is null.");
            } else if (project == null) {
                throw new IllegalArgumentException("Project is null.");
            }
            this.project = project;
            this.dependencies = this.project.getConfigurations().getByName(CONFIGURATION_COMPILE).getDependencies();
        } catch (Exception e) {
            throw new DependencyException("An exception was thrown while initializing the DependencyManager.", e);
        }
    }

    public synchronized void addDependencyResolver(DependencyResolver resolver) {
        // Rejecting null here keeps the callbacks from calling through a null resolver.
        if (resolver == null) {
            throw new IllegalArgumentException("Dependency resolver is null.");
        }
        resolvers.add(resolver);
    }

    @Override
    public void beforeResolve(ResolvableDependencies dependencies) {
        // The ResolvableDependencies argument is ignored; every resolver gets the compile set
        // captured at construction.
        resolvers.forEach(resolver -> resolver.onPreResolve(project, this.dependencies));
    }

    @Override
    public void afterResolve(ResolvableDependencies dependencies) {
        resolvers.forEach(resolver -> resolver.onPostResolve(project, this.dependencies));
        // Runs after the resolvers, so they all see the post-resolve callback before the listener
        // is removed.
        project.getGradle().removeListener(this);
    }
}
