package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when the dependency manager can't be set up.
 */
public class DependencyException extends SwazzlerException {

    /**
     * Creates a new exception with the given message and cause.
     *
     * @param message The description of the failure.
     * @param cause The exception that caused the failure.
     */
    public DependencyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
