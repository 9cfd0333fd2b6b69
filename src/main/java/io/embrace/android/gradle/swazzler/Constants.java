/*
 * Holds the suffix identifying compiled class files; instances cannot be created.
 */
package io.embrace.android.gradle.swazzler;

public final class Constants {

    public static final String FILE_EXTENSION_CLASS = ".class";

    private Constants() {

    }
}
