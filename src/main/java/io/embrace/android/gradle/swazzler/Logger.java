package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Writes the plugin's messages to Gradle's own log, under the name of the class that logs them.
 */
public final class Logger {
    /**
     * The Gradle logger that receives the messages.
     */
    final org.gradle.api.logging.Logger logger;

    /**
     * Private constructor, so loggers come from {@link #newLogger(Class)}.
     */
    private Logger(final org.gradle.api.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * Creates a new logger for the given class.
     *
     * @param clazz The class whose messages the logger writes.
     * @return The new logger instance.
     */
    public static Logger newLogger(final Class<?> clazz) {
        // Validate the parameters.
        if (clazz == null)
            throw new IllegalArgumentException("Class is null.");
        return new Logger(Logging.getLogger(clazz));
    }

    /**
     * Logs a message at the info level.
     *
     * @param message The message to log.
     */
    public void info(final String message) {
        logger.info(message);
    }

    /**
     * Logs a message at the debug level.
     *
     * @param message The message to log.
     */
    public void debug(final String message) {
        logger.debug(message);
    }
}
