/*
 * Checks that the swazzle manifest built from the default YAML configuration holds the okhttp3
 * builder directive, and that register accepts class and interface directives while refusing
 * malformed ones with SwazzleManifestException. Each test starts from a fresh manifest made in the
 * @Before method. The directive and method helpers build mutable maps that tests then change by
 * adding or removing keys, so each refusal test differs from a valid directive by one key.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class SwazzleManifestTest {

    private SwazzleManifest manifest;

    /**
     * Runs before every test, so directives registered by one test never reach another; the
     * manifest starts from the default.yaml resource read through a ConfigStore.
     */
    @Before
    public void loadTheDefaultConfig() throws Exception {
        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources("/config/default.yaml")));
        manifest = SwazzleManifest.buildSwazzleManifest(configStore);
    }

    /**
     * The key argument picks the kind of directive, class or interface, or any other key to test
     * refusal. The map is a HashMap, not an immutable map, because tests remove or add keys after
     * building it.
     */
    private static Map<String, Object> directive(String key, String name, Map<String, Object> method) {
        final Map<String, Object> directive = new HashMap<>();
        directive.put(key, name);
        directive.put(SwazzleClass.KEY_CONSTRUCTOR_LIST, Collections.emptyList());
        directive.put(SwazzleClass.KEY_METHOD_LIST, Collections.singletonList(method));
        return directive;
    }

    /**
     * Always named run with descriptor ()V; only the body varies, so a blank body can be tested on
     * its own.
     */
    private static Map<String, Object> method(String body) {
        final Map<String, Object> method = new HashMap<>();
        method.put(SwazzleMethod.KEY_METHOD_NAME, "run");
        method.put(SwazzleMethod.KEY_METHOD_SIGNATURE, "()V");
        method.put(SwazzleMethod.KEY_METHOD_BODY, body);
        return method;
    }

    @Test
    public void theDefaultManifestHoldsTheOkHttp3Directive() {
        // Constructors are keyed by their descriptor alone, here "()V".
        assertTrue(manifest.getSwazzleClasses().get("okhttp3.OkHttpClient$Builder").getSwazzleConstructors().containsKey("()V"));
    }

    @Test
    public void classAndInterfaceDirectivesAreRegistered() {
        manifest.register(directive(SwazzleClass.KEY_CLASS_NAME, "a.Task", method("public void run() {}")));
        // An interface directive usually has no constructors list.
        final Map<String, Object> iface = directive(SwazzleInterface.KEY_INTERFACE_NAME, "java.lang.Runnable", method("public void run() {}"));
        // Removing the constructors list still gives a valid interface directive, unlike removing
        // the methods list in the test further down.
        iface.remove(SwazzleInterface.KEY_CONSTRUCTOR_LIST);
        manifest.register(iface);

        // Methods are keyed by name followed by descriptor, so run with ()V is looked up as
        // "run()V".
        assertTrue(manifest.getSwazzleClasses().get("a.Task").getSwazzleMethods().containsKey("run()V"));
        assertTrue(manifest.getSwazzleInterfaces().get("java.lang.Runnable").getSwazzleMethods().containsKey("run()V"));
    }

    @Test(expected = SwazzleManifestException.class)
    public void aDirectiveWithNeitherNameIsRefused() {
        // "name" is neither the class key nor the interface key, so the directive names no target.
        manifest.register(directive("name", "a.Task", method("public void run() {}")));
    }

    @Test(expected = SwazzleManifestException.class)
    public void aDirectiveWithBothNamesIsRefused() {
        final Map<String, Object> directive = directive(SwazzleClass.KEY_CLASS_NAME, "a.Task", method("public void run() {}"));
        // Adds an interface name to a directive that already names a class, which must be refused.
        directive.put(SwazzleInterface.KEY_INTERFACE_NAME, "java.lang.Runnable");
        manifest.register(directive);
    }

    @Test(expected = SwazzleManifestException.class)
    public void anInterfaceWithNoMethodsListIsRefused() {
        final Map<String, Object> iface = directive(SwazzleInterface.KEY_INTERFACE_NAME, "java.lang.Runnable", method("public void run() {}"));
        iface.remove(SwazzleInterface.KEY_METHOD_LIST);
        manifest.register(iface);
    }

    @Test(expected = SwazzleManifestException.class)
    public void aMethodWithNoBodyIsRefused() {
        // A body of a single space counts as missing.
        manifest.register(directive(SwazzleClass.KEY_CLASS_NAME, "a.Task", method(" ")));
    }

    @Test(expected = SwazzleManifestException.class)
    public void aConstructorWithNoSignatureIsRefused() {
        final Map<String, Object> directive = directive(SwazzleClass.KEY_CLASS_NAME, "a.Task", method("public void run() {}"));
        // A constructor entry that holds only a post-body hook and no signature.
        directive.put(SwazzleClass.KEY_CONSTRUCTOR_LIST,
                Collections.singletonList(Collections.singletonMap(SwazzleConstructor.KEY_CONSTRUCTOR_POST_BODY, "run();")));
        manifest.register(directive);
    }
}
