/*
 * Builds four small classes with Javassist, writes them to a temporary folder, and registers YAML
 * directives for t.Greeter and java.lang.Runnable into a manifest. Each test swazzles chosen class
 * files into a second folder with SwazzleExecutor, loads the result through a new class loader and
 * checks its behaviour. The swazzled code records what ran in the shared static LOG, so the order
 * of hooks and original bodies can be asserted. Directive bodies reach the original code through
 * $.METHOD, and the tests show the original greet kept as a private greet_swazzled.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreSource;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class SwazzleExecutorTest {

    /**
     * What the swazzled classes did, in order.
     */
    public static final StringBuilder LOG = new StringBuilder();

    /**
     * The generated classes live in package t, so their source must name LOG through the fully
     * qualified test class.
     */
    private static final String LOG_APPEND = SwazzleExecutorTest.class.getName() + ".LOG.append(";

    /**
     * Greeter's no-arg constructor gets hooks before the super call, after it and after the body.
     * Its String constructor is replaced whole, and greet wraps the original result in brackets.
     * Runnable's run calls the original, then logs. The final replace qualifies every LOG in the
     * text.
     */
    private static final String DIRECTIVES = String.join("\n",
            "- class: t.Greeter",
            "  constructors:",
            "    - signature: ()V",
            "      pre-super: 'LOG.append(\"pre;\");'",
            "      post-super: 'LOG.append(\"post-super;\");'",
            "      post-body: 'LOG.append(\"post-body;\");'",
            "    - signature: (Ljava/lang/String;)V",
            "      body: 'public Greeter(String s) { super(); LOG.append(\"replaced;\"); }'",
            "  methods:",
            "    - name: greet",
            "      signature: (Ljava/lang/String;)Ljava/lang/String;",
            "      body: 'public String greet(String n) { return \"[\" + $.METHOD(n) + \"]\"; }'",
            "- interface: java.lang.Runnable",
            "  constructors: []",
            "  methods:",
            "    - name: run",
            "      signature: ()V",
            "      body: 'public void run() { $.METHOD(); LOG.append(\"after-run;\"); }'")
            .replace("LOG", SwazzleExecutorTest.class.getName() + ".LOG");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File classesIn;
    private File classesOut;
    private SwazzleExecutor executor;

    @Before
    public void writeClassesAndManifest() throws Exception {
        // LOG is static and outlives each test, so it is cleared first.
        LOG.setLength(0);
        classesIn = temp.newFolder("in");
        classesOut = temp.newFolder("out");
        // This pool only makes the class files; the executor reads them back from disk through its
        // own pool.
        final ClassPool maker = new ClassPool(true);
        final CtClass greeter = maker.makeClass("t.Greeter");
        greeter.addConstructor(CtNewConstructor.make("public Greeter() { super(); " + LOG_APPEND + "\"body;\"); }", greeter));
        greeter.addConstructor(CtNewConstructor.make("public Greeter(String s) { super(); }", greeter));
        greeter.addMethod(CtNewMethod.make("public String greet(String n) { return \"hello \" + n; }", greeter));
        // Child declares no greet of its own, and its constructors only call Greeter's.
        final CtClass child = maker.makeClass("t.Child", greeter);
        child.addConstructor(CtNewConstructor.make("public Child() { super(); }", child));
        child.addConstructor(CtNewConstructor.make("public Child(String s) { super(s); }", child));
        final CtClass task = maker.makeClass("t.Task");
        task.addInterface(maker.get("java.lang.Runnable"));
        task.addConstructor(CtNewConstructor.defaultConstructor(task));
        task.addMethod(CtNewMethod.make("public void run() { " + LOG_APPEND + "\"run;\"); }", task));
        // Plain has a greet with the same descriptor as Greeter's but matches no directive.
        final CtClass plain = maker.makeClass("t.Plain");
        plain.addMethod(CtNewMethod.make("public String greet(String n) { return n; }", plain));
        for (final CtClass clazz : new CtClass[] {greeter, child, task, plain})
            clazz.writeFile(classesIn.getPath());

        final ConfigStore configStore = new ConfigStore();
        // Supplies the suffix "_swazzled" that the renamed original greet_swazzled carries.
        configStore.load(new ConfigStoreSource.Builder().put("_swazzled", "swazzler", "method-suffix").build());
        final SwazzleManifest manifest = new SwazzleManifest(configStore);
        // The YAML top level is a list, each item one directive map.
        final List<Map<String, Object>> directives = new Yaml().load(DIRECTIVES);
        for (final Map<String, Object> directive : directives)
            manifest.register(directive);
        // The executor's pool reads classesIn so that it can resolve t.Greeter as Child's
        // superclass; the default path gives it java.lang.Runnable.
        final ClassPool pool = new ClassPool(true);
        pool.appendClassPath(classesIn.getPath());
        executor = new SwazzleExecutor(pool, new Swazzler(configStore, manifest));
    }

    /**
     * Classes are swazzled in the order given and only the last one is loaded. Each call makes a
     * new loader over classesOut whose parent is the test's loader, so the swazzled code can reach
     * LOG.
     */
    private Class<?> swazzle(String... names) throws Exception {
        for (final String name : names)
            executor.swazzleFile(new File(classesIn, "t/" + name + ".class"), classesOut, SwazzleExecutor.FLAG_DETACH_CLASS);
        return new URLClassLoader(new URL[] {classesOut.toURI().toURL()}, getClass().getClassLoader())
                .loadClass("t." + names[names.length - 1]);
    }

    @Test
    public void aDeclaredMethodIsWrappedAroundTheRenamedOriginal() throws Exception {
        final Class<?> greeter = swazzle("Greeter");
        final Object instance = greeter.getConstructor().newInstance();
        // The wrapper returns "[" plus the original result plus "]", so "hello x" becomes "[hello
        // x]".
        assertEquals("[hello x]", greeter.getMethod("greet", String.class).invoke(instance, "x"));
        assertTrue(Modifier.isPrivate(greeter.getDeclaredMethod("greet_swazzled", String.class).getModifiers()));
    }

    @Test
    public void constructorHooksRunAroundTheSuperCallAndBody() throws Exception {
        final Class<?> greeter = swazzle("Greeter");
        greeter.getConstructor().newInstance();
        // Expected order: the pre hook runs before super(), then post-super, then the original
        // body logs "body;", then post-body.
        assertEquals("pre;post-super;body;post-body;", LOG.toString());
        LOG.setLength(0);
        greeter.getConstructor(String.class).newInstance("x");
        // The replacing body drops the original one, so only "replaced;" is logged.
        assertEquals("replaced;", LOG.toString());
    }

    @Test
    public void aSubclassIsReachedByItsParentsDirectiveThroughSuper() throws Exception {
        final Class<?> child = swazzle("Greeter", "Child");
        final Object instance = child.getConstructor().newInstance();
        // Two bracket layers: Child's wrapper calls Greeter's wrapper through super, and that
        // wrapper calls the original, giving "hello x", then "[hello x]", then "[[hello x]]".
        assertEquals("[[hello x]]", child.getMethod("greet", String.class).invoke(instance, "x"));
    }

    @Test
    public void anInterfaceDirectiveReachesAnImplementingClass() throws Exception {
        ((Runnable) swazzle("Task").getConstructor().newInstance()).run();
        // The original run logs first, then the directive's code after $.METHOD returns.
        assertEquals("run;after-run;", LOG.toString());
    }

    @Test
    public void aClassWithNoDirectiveIsWrittenUnchanged() throws Exception {
        swazzle("Plain");
        // Byte-for-byte equality shows the file was copied unchanged.
        assertArrayEquals(Files.readAllBytes(new File(classesIn, "t/Plain.class").toPath()),
                Files.readAllBytes(new File(classesOut, "t/Plain.class").toPath()));
    }
}
