package io.embrace.android.gradle.swazzler.config;

/**
 * Thrown when a configuration value can't be read or a source can't be loaded.
 */
public class ConfigStoreException extends Exception {

    /**
     * Creates a new exception with the given message.
     *
     * @param message The description of the failure.
     */
    public ConfigStoreException(final String message) {
        super(message);
    }

    /**
     * Creates a new exception with the given message and cause.
     *
     * @param message The description of the failure.
     * @param cause The exception that caused the failure.
     */
    public ConfigStoreException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
