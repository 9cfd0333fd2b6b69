package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Provides the core Gradle project link with configuration initialization
 * and integration into the compilation them using a custom transform interface.
 */
public final class SwazzlerPlugin implements Plugin<Project> {
    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);
    /**
     * The project property search key name to find the Android extension in the Gradle
     * project containing all of the Android extension configuration properties.
     */
    static final String PROPERTY_KEY_ANDROID = "android";
    /**
     * The resource location of the default configuration file bundled with the plugin.
     */
    static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    /**
     * The configuration store, loaded with the default configuration file.
     */
    final ConfigStore configStore = new ConfigStore();

    /**
     * Creates a new plugin instance, which loads the base Embrace.io
     * configuration from the default configuration file in the resources.
     *
     * @throws SwazzlerException If an unexpected problem occured while
     * setting up the plugin.
     */
    public SwazzlerPlugin() throws SwazzlerException {
        // Add the default configuration file as a source.
        try {
            // The default config is loaded once per plugin instance, before apply. A missing or
            // unreadable resource makes plugin creation fail.
            configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));
        } catch (Exception exc) {
            throw new SwazzlerException("Failed to initialize SwazzlerPlugin.", exc);
        }
    }

    /**
     * Establishes the link and configuration loading/processing of the Embrace.io
     * plugin into the Gradle configuration process.
     *
     * @param project The project instance provided by the Gradle context.
     * @throws SwazzlerException If there was an issue establishing the core
     * components for the swazzling configuration and processing.
     */
    @Override
    public void apply(Project project) throws SwazzlerException {
        // The "android" property must hold a BaseExtension, so the Android plugin has to be
        // applied before this one. Any cast or lookup failure is wrapped by the catch below.
        logger.info("Linking Embrace.io swazzling operations into build process.");
        // Create all of the objects that hook-into the Android build processing.
        try {
            // Get the Android project's extension object instance. This is needed to
            // provide the objects for the compilation paths used in the transforms.
            final BaseExtension ext = (BaseExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);
            // Create the dependency manager instance.
            final DependencyManager dependencyManager = new DependencyManager(configStore, project);
            // Add the dependency resolvers.
            logger.info("Registering dependency resolvers.");
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(configStore));
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(configStore));
            // Registered as a Gradle listener, so the resolvers act on later build events, not
            // during apply.
            project.getGradle().addListener(dependencyManager);
            logger.info("Successfully registered dependency resolvers.");
            // Register the swazzle transform to the Android extension object.
            logger.info("Registering Swazzle transform.");
            // The transform shares the plugin's config store. It also uses the extension for the
            // compilation paths it needs.
            ext.registerTransform(new SwazzleTransform(configStore, ext));
            logger.info("Successfully registered Swazzle transform.");
        } catch (Exception exc) {
            // Throw a wrapped exception to indicate the plugin linking process failed.
            throw new SwazzlerException("An exception was thrown while establishing the swazzler process.",
                exc);
        }
        logger.info("Successfully linked Embrace.io swazzling operations into build process.");
    }
}
