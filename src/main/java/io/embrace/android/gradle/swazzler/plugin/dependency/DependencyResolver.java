/*
 * Base for the hooks DependencyManager calls with the project and the compile dependency set. Both
 * hooks do nothing by default, so a subclass overrides only the phase it needs, and the config
 * store is kept for subclasses to read library coordinates.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

public abstract class DependencyResolver {

    protected final ConfigStore configStore;

    public DependencyResolver(ConfigStore configStore) throws ConfigStoreException {
        if (configStore == null) {
            throw new IllegalArgumentException("Config store is null.");
        }
        this.configStore = configStore;
    }

    public void onPreResolve(Project project, DependencySet dependencies) {
        /* do nothing */ }

    public void onPostResolve(Project project, DependencySet dependencies) {
        /* do nothing */ }
}
