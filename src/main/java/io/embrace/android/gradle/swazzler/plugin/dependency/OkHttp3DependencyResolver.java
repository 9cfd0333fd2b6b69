/*
 * Adds a companion library from the config store, under embrace, libraries, okhttp3, before
 * resolution, but only when the compile dependencies already include OkHttp 3 at a version the
 * pattern allows. Each declared dependency is tested by shouldAddEmbraceOkHttp3Library, and one
 * match is enough.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.regex.Pattern;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class OkHttp3DependencyResolver extends DependencyResolver {

    private final static Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);

    final static String OKHTTP3_ARTIFACT_ID = "okhttp";
    final static String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
    /**
     * Matches versions 0.x, 1.x, 2.x and 3.0 to 3.2 with any suffix: "3.2.0" and "2" match, while
     * "3.12.0" does not, since after "3.1" only a dot may follow, and neither do "3" or "4.9.0".
     */
    final static Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");

    final String embraceOkHttp3Sdk;

    public OkHttp3DependencyResolver(ConfigStore configStore) throws ConfigStoreException {
        super(configStore);
        this.embraceOkHttp3Sdk = String.format(
                "%s:%s:%s",
                (String) configStore.get("embrace", "libraries", "okhttp3", "group"),
                (String) configStore.get("embrace", "libraries", "okhttp3", "artifact"),
                (String) configStore.get("embrace", "libraries", "okhttp3", "version"));
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // anyMatch stops at the first qualifying dependency, so the library is added at most once
        // per call even if OkHttp is declared twice.
        if (dependencies.stream().anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {
            logger.info("Importing dependency: " + embraceOkHttp3Sdk);
            dependencies.add(project.getDependencies().create(embraceOkHttp3Sdk));
            logger.info("Successfully imported dependency: " + embraceOkHttp3Sdk);
        }
    }

    /**
     * Group and name must both equal the OkHttp 3 coordinates, and a blank version never
     * qualifies, because the pattern cannot judge it.
     */
    static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {
        String version = dependency.getVersion();
        return OKHTTP3_GROUP_ID.equals(dependency.getGroup()) &&
                OKHTTP3_ARTIFACT_ID.equals(dependency.getName()) &&
                !StringUtils.isBlank(version) &&
                !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
    }
}
