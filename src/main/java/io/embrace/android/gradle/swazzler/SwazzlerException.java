package io.embrace.android.gradle.swazzler;

/**
 * Thrown when the swazzler fails. It is unchecked, because the Gradle plugin and transform
 * methods that throw it declare no checked exception.
 */
public class SwazzlerException extends RuntimeException {

    /**
     * Creates a new exception with the given message.
     *
     * @param message The description of the failure.
     */
    public SwazzlerException(final String message) {
        super(message);
    }

    /**
     * Creates a new exception with the given message and cause.
     *
     * @param message The description of the failure.
     * @param cause The exception that caused the failure.
     */
    public SwazzlerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
