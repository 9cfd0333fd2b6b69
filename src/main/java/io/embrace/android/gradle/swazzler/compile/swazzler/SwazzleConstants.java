package io.embrace.android.gradle.swazzler.compile.swazzler;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Defines the constant values used by the swazzler implementation such as various
 * macros and the like.
 */
public final class SwazzleConstants {
    /**
     * Macro in a swazzled method body that is replaced with the name of the original
     * method implementation, either the renamed method in the same class or the
     * super-class method accessed through the super keyword.
     */
    public static final String SWAZZLE_MACRO_METHOD = "$.METHOD";

    /**
     * Prefix used to call the inherited super-class version of a method from the
     * swazzled method in the child class.
     */
    public static final String JAVA_KEYWORD_PREFIX_SUPER = "super.";

    // All of the available swazzle method injection macros.
    public static final String[] SWAZZLE_ALL_MACROS = {
        SWAZZLE_MACRO_METHOD
    };

    // The pattern that matches to swazzler macros and double-quoted string literals.
    public static final Pattern SWAZZLE_MACRO_PATTERN = Pattern.compile("\\\\\"|\"(?:\\\\\"|[^\"])*\"|(" +
        Arrays.stream(SWAZZLE_ALL_MACROS).map(Pattern::quote).collect(Collectors.joining("|")) +
    ")");

    /**
     * Only static constants live here, so the private constructor keeps instances from being made.
     * SWAZZLE_MACRO_PATTERN is built from SWAZZLE_ALL_MACROS when the class loads, so a new macro
     * must be added to that array before the pattern can match it.
     */
    private SwazzleConstants() {}
}
