/*
 * Drives SwazzleTransform.transform without an Android build: Javassist makes class bytes, which
 * go into a classes folder and jars, and the invocation, inputs and output provider are interface
 * proxies answering by method name. Outputs are then loaded in an isolated class loader and greet
 * is called on them. With the manifest folder set to test-manifest, the asserted strings gain one
 * bracket pair per class on the chain from t.Greeter down to the called class: t.Child under
 * t.Greeter gives [[hello x]], and under t.Base under t.Greeter gives [[[hello x]]].
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.AndroidProjects;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreSource;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwazzleTransformTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One transform serves every run in a test; run reads classes and outputs at call time, so
     * reassigning them points the next run at new folders.
     */
    private SwazzleTransform transform;
    private File classes;
    private File outputs;

    @Before
    public void createTheTransformAsThePluginDoes() throws Exception {
        final BaseExtension android = (BaseExtension) AndroidProjects.create(temp).getExtensions().getByName("android");
        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources("/config/default.yaml")));
        // The test's own manifest holds one directive, for t.Greeter.
        configStore.load(new ConfigStoreSource.Builder().put("test-manifest", "swazzler", "manifest-dir").build());
        transform = new SwazzleTransform(configStore, android);
        classes = temp.newFolder("classes");
        outputs = temp.newFolder("outputs");
    }

    /**
     * A test double of an interface: each method returns the answer given for its name.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... namesAndAnswers) {
        // Arguments alternate name and answer, so an odd count throws
        // ArrayIndexOutOfBoundsException. Overloads share one answer, and an unnamed method
        // answers null, which throws NullPointerException where the return type is primitive, as
        // with isIncremental.
        final Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < namesAndAnswers.length; i += 2)
            answers.put((String) namesAndAnswers[i], namesAndAnswers[i + 1]);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()));
    }

    private void run(boolean incremental, Map<File, Status> changedFiles, JarInput... jars) throws Exception {
        final TransformOutputProvider outputProvider = (TransformOutputProvider) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {TransformOutputProvider.class}, (proxy, method, args) -> {
                    // Deletion runs in reverse path order so files go before the folders holding
                    // them, as File.delete leaves a non-empty folder; the outputs folder itself
                    // goes too, so later writes need their folders made.
                    if (method.getName().equals("deleteAll")) {
                        try (Stream<Path> walk = Files.walk(outputs.toPath())) {
                            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                        }
                        return null;
                    }
                    // Any other call is taken as getContentLocation(name, types, scopes, format):
                    // output goes to outputs/<name>, with .jar added for the JAR format, so the
                    // directory input lands in outputs/classes and jar lib in outputs/lib.jar.
                    return new File(outputs, args[0] + (args[3] == Format.JAR ? ".jar" : ""));
                });
        final DirectoryInput dirInput = fake(DirectoryInput.class, "getName", "classes", "getFile", classes,
                "getChangedFiles", changedFiles);
        final TransformInput input = fake(TransformInput.class, "getDirectoryInputs",
                Collections.singletonList(dirInput), "getJarInputs", Arrays.asList(jars));
        transform.transform(fake(TransformInvocation.class, "isIncremental", incremental,
                "getInputs", Collections.singletonList(input), "getReferencedInputs", Collections.emptyList(),
                "getOutputProvider", outputProvider,
                "getContext", fake(Context.class, "getTemporaryDir", new File(temp.getRoot(), "tmp"))));
    }

    private static byte[] makeClass(String name, String superName, String greeting) throws Exception {
        // A fresh pool per call keeps names from earlier calls, such as t.Greeter, from clashing;
        // the superclass is made empty only so the child can name it, and only the child's bytes
        // are returned.
        final ClassPool maker = new ClassPool(true);
        final CtClass clazz = superName == null ? maker.makeClass(name)
                : maker.makeClass(name, maker.makeClass(superName));
        // greet builds each instance through the no-argument constructor, so every made class gets
        // one.
        clazz.addConstructor(CtNewConstructor.defaultConstructor(clazz));
        if (greeting != null)
            clazz.addMethod(CtNewMethod.make("public String greet(String n) { return \"" + greeting + "\" + n; }", clazz));
        return clazz.toBytecode();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private JarInput jar(String name, Status status, String entry, byte[] bytes) throws Exception {
        // The jar file is named after the input, so a second call with the same name overwrites
        // the first file.
        final File file = new File(temp.getRoot(), name + ".jar");
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(file.toPath()))) {
            output.putNextEntry(new JarEntry(entry));
            output.write(bytes);
        }
        return fake(JarInput.class, "getName", name, "getFile", file, "getStatus", status);
    }

    private Object greet(String className, File... classPath) throws Exception {
        final List<URL> urls = new ArrayList<>();
        for (final File file : classPath)
            urls.add(file.toURI().toURL());
        // A null parent leaves only the bootstrap loader above, so the test's own classpath can't
        // supply these classes and only the given output files are loaded.
        final Class<?> clazz = new URLClassLoader(urls.toArray(new URL[0]), null).loadClass(className);
        return clazz.getMethod("greet", String.class).invoke(clazz.getConstructor().newInstance(), "x");
    }

    @Test
    public void aFullRunClearsTheOutputAndWritesEveryInput() throws Exception {
        write(new File(classes, "t/Greeter.class"), makeClass("t.Greeter", null, "hello "));
        write(new File(classes, "notes.txt"), "notes".getBytes("UTF-8"));
        final JarInput jar = jar("lib", Status.NOTCHANGED, "t/Child.class", makeClass("t.Child", "t.Greeter", null));
        // A file already in the outputs shows that a full run clears them first.
        final File stale = write(new File(outputs, "stale.txt"), new byte[0]);

        run(false, Collections.emptyMap(), jar);

        assertFalse(stale.exists());
        // t.Child comes from the jar's output and t.Greeter from the folder's, so two bracket
        // pairs show both were swazzled and fit together.
        assertEquals("[[hello x]]", greet("t.Child", new File(outputs, "classes"), new File(outputs, "lib.jar")));
        // A file that isn't a class is copied byte for byte.
        assertArrayEquals("notes".getBytes("UTF-8"), Files.readAllBytes(new File(outputs, "classes/notes.txt").toPath()));
    }

    @Test
    public void aJarsOtherEntriesAreKept() throws Exception {
        run(false, Collections.emptyMap(), jar("lib", Status.NOTCHANGED, "META-INF/notes.txt", "notes".getBytes("UTF-8")));

        try (JarFile output = new JarFile(new File(outputs, "lib.jar"))) {
            assertNotNull(output.getEntry("META-INF/notes.txt"));
        }
    }

    @Test
    public void anIncrementalRunRewritesOnlyWhatChanged() throws Exception {
        final File greeter = write(new File(classes, "t/Greeter.class"), makeClass("t.Greeter", null, "hello "));
        final File old = write(new File(classes, "t/Old.class"), makeClass("t.Old", null, null));
        final byte[] entry = makeClass("t.Plain", null, null);
        run(false, Collections.emptyMap(), jar("kept", Status.NOTCHANGED, "t/Plain.class", entry),
                jar("gone", Status.NOTCHANGED, "t/Plain.class", entry));
        // The full run has filled the outputs; overwriting kept.jar's output with text detects
        // whether the incremental run rewrites a jar reported unchanged.
        final File keptOutput = write(new File(outputs, "kept.jar"), "left alone".getBytes("UTF-8"));

        // The greeting changes, a subclass is added and a class is removed. A class whose parent
        // is missing can't be swazzled, and is added in a folder the output doesn't have yet.
        write(greeter, makeClass("t.Greeter", null, "hi "));
        final File child = write(new File(classes, "t/Child.class"), makeClass("t.Child", "t.Greeter", null));
        final File stamp = write(new File(classes, "u/Stamp.class"), makeClass("u.Stamp", "v.Missing", null));
        Files.delete(old.toPath());
        final Map<File, Status> changedFiles = new HashMap<>();
        changedFiles.put(greeter, Status.CHANGED);
        changedFiles.put(child, Status.ADDED);
        changedFiles.put(old, Status.REMOVED);
        changedFiles.put(stamp, Status.ADDED);
        run(true, changedFiles, jar("kept", Status.NOTCHANGED, "t/Plain.class", entry),
                jar("gone", Status.REMOVED, "t/Plain.class", entry));

        // hi shows the changed parent was swazzled again, and the added child loads against it
        // from the folder output alone.
        assertEquals("[[hi x]]", greet("t.Child", new File(outputs, "classes")));
        // A removed input's output is deleted, as with gone.jar below.
        assertFalse(new File(outputs, "classes/t/Old.class").exists());
        assertArrayEquals("left alone".getBytes("UTF-8"), Files.readAllBytes(keptOutput.toPath()));
        assertFalse(new File(outputs, "gone.jar").exists());
        assertTrue(new File(outputs, "classes/t/Greeter.class").exists());
        // u.Stamp's parent v.Missing exists nowhere, so its output equals its input byte for byte.
        assertArrayEquals(Files.readAllBytes(stamp.toPath()), Files.readAllBytes(new File(outputs, "classes/u/Stamp.class").toPath()));
    }

    @Test
    public void eachRunResolvesClassesFromItsOwnInputs() throws Exception {
        // Two variants share the transform. In the first, t.Base has no parent with a directive.
        write(new File(classes, "t/Base.class"), makeClass("t.Base", null, null));
        write(new File(classes, "t/Child.class"), makeClass("t.Child", "t.Base", null));
        // What this run learns of t.Base must not carry into the next run, where t.Base extends
        // t.Greeter.
        run(false, Collections.emptyMap());

        // In the second, t.Base extends t.Greeter, so t.Child is swazzled too.
        classes = temp.newFolder("release");
        outputs = temp.newFolder("releaseOutputs");
        write(new File(classes, "t/Greeter.class"), makeClass("t.Greeter", null, "hello "));
        write(new File(classes, "t/Base.class"), makeClass("t.Base", "t.Greeter", null));
        write(new File(classes, "t/Child.class"), makeClass("t.Child", "t.Base", null));
        run(false, Collections.emptyMap());

        // Three bracket pairs, one each for t.Greeter, t.Base and t.Child, show the second run saw
        // t.Base's new parent.
        assertEquals("[[[hello x]]]", greet("t.Child", new File(outputs, "classes")));
    }
}
