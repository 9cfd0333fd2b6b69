/*
 * Adds the core library to the compile dependencies before each resolution it is called for, using
 * coordinates read once from the config store under embrace, libraries, core.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

public class EmbraceSdkDependencyResolver extends DependencyResolver {

    private final static Logger logger = Logger.newLogger(EmbraceSdkDependencyResolver.class);

    final String embraceSdk;

    public EmbraceSdkDependencyResolver(ConfigStore configStore) throws ConfigStoreException {
        super(configStore);

        // Joins group, artifact and version into one notation string; for group "g", artifact "a"
        // and version "1" this gives "g:a:1".
        this.embraceSdk = String.format(
                "%s:%s:%s",
                (String) configStore.get("embrace", "libraries", "core", "group"),
                (String) configStore.get("embrace", "libraries", "core", "artifact"),
                (String) configStore.get("embrace", "libraries", "core", "version"));
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        logger.info("Importing dependency: " + embraceSdk);
        // Added with no check, unlike the OkHttp3 resolver, so the library is added whenever this
        // hook runs.
        dependencies.add(project.getDependencies().create(embraceSdk));
        logger.info("Successfully imported dependency: " + embraceSdk);
    }
}
