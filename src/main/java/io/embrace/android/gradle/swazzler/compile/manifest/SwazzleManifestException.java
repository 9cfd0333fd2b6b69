package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when a swazzle manifest directive can't be parsed.
 */
public class SwazzleManifestException extends SwazzlerException {

    /**
     * Creates a new exception with the given message.
     *
     * @param message The description of the failure.
     */
    public SwazzleManifestException(final String message) {
        super(message);
    }

    /**
     * Creates a new exception with the given message and cause.
     *
     * @param message The description of the failure.
     * @param cause The exception that caused the failure.
     */
    public SwazzleManifestException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
