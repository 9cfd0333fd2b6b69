package io.embrace.android.gradle.swazzler.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers for the plugin's own resource files.
 */
public final class FileUtils {

    /**
     * Reads a resource of the plugin as UTF-8 text.
     *
     * @param path The absolute resource path, such as "/config/default.yaml".
     * @return The text of the resource.
     * @throws IOException If the resource doesn't exist or can't be read.
     */
    public static String readFileFromResources(final String path) throws IOException {
        // Validate the parameters.
        if (path == null)
            throw new IllegalArgumentException("Resource path is null.");
        try (InputStream input = FileUtils.class.getResourceAsStream(path)) {
            if (input == null)
                throw new IOException("Resource not found: " + path);
            // Read the whole stream.
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;)
                output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lists the resource files under a resource folder of the plugin, whether the resources are
     * in the plugin's jar or in a folder.
     *
     * @param dir The resource folder, relative to the resource root, such as "swazzle-manifest".
     * @return The paths of the files, relative to the resource root, such as
     *         "swazzle-manifest/okhttp3.yaml"; none when the folder doesn't exist.
     * @throws IOException If the folder can't be read.
     */
    public static List<String> getResourceFiles(final String dir) throws IOException {
        // Validate the parameters.
        if (dir == null)
            throw new IllegalArgumentException("Resource folder is null.");
        final URL url = FileUtils.class.getResource("/" + dir);
        if (url == null)
            return Collections.emptyList();
        final URLConnection connection = url.openConnection();
        // Resources in a jar: list the file entries under the folder.
        if (connection instanceof JarURLConnection) {
            connection.setUseCaches(false);
            try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                return jar.stream()
                    .filter(entry -> !entry.isDirectory() && entry.getName().startsWith(dir + "/"))
                    .map(entry -> entry.getName())
                    .collect(Collectors.toList());
            }
        }
        // Resources in a folder: walk it and give each file's path from the resource root.
        try {
            final Path folder = Paths.get(url.toURI());
            try (Stream<Path> files = Files.walk(folder)) {
                return files.filter(Files::isRegularFile)
                    .map(file -> dir + "/" + folder.relativize(file).toString().replace('\\', '/'))
                    .collect(Collectors.toList());
            }
        } catch (URISyntaxException exc) {
            throw new IOException("Invalid resource folder location: " + url, exc);
        }
    }

    /**
     * Private constructor so this holder of helpers is never instantiated.
     */
    private FileUtils() {}
}
