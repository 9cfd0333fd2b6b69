package io.embrace.android.gradle.swazzler.plugin.transform;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when the swazzle transform fails.
 */
public class SwazzleTransformException extends SwazzlerException {

    /**
     * Creates a new exception with the given message and cause.
     *
     * @param message The description of the failure.
     * @param cause The exception that caused the failure.
     */
    public SwazzleTransformException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
