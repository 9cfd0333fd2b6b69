/*
 * Checks how ConfigStore layers sources and answers key-path lookups: a later source replaces only
 * the leaves it names, a missing key or a path through a scalar throws ConfigStoreException, YAML
 * whose root is a list is refused on construction, and the builder refuses a null key with
 * IllegalArgumentException.
 */
package io.embrace.android.gradle.swazzler.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigStoreTest {

    @Test
    public void laterSourcesAreMergedOverEarlierOnes() throws Exception {
        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource("a:\n  b: one\n  c: two\n"));
        // The builder takes the value first and then the key path, so "three" lands at a.c and
        // replaces "two" while a.b keeps "one".
        configStore.load(new ConfigStoreSource.Builder().put("three", "a", "c").put("four", "d").build());

        assertEquals("one", configStore.get("a", "b"));
        assertEquals("three", configStore.get("a", "c"));
        assertEquals("four", configStore.get("d"));
    }

    @Test(expected = ConfigStoreException.class)
    public void aMissingKeyIsRefused() throws Exception {
        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource("a:\n  b: one\n"));
        configStore.get("a", "c");
    }

    @Test(expected = ConfigStoreException.class)
    public void aPathThroughAValueIsRefused() throws Exception {
        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource("a:\n  b: one\n"));
        configStore.get("a", "b", "c");
    }

    @Test(expected = ConfigStoreException.class)
    public void yamlThatIsNotAMappingIsRefused() throws Exception {
        new YamlConfigStoreSource("- a\n- b\n");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNullKeyIsRefusedByTheBuilder() {
        new ConfigStoreSource.Builder().put("one", "a", null);
    }
}
