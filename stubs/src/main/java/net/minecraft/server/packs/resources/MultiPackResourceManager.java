package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Stand-in for Minecraft's {@code MultiPackResourceManager}: the one "pack" is the classpath, so
 * {@code data/<ns>/...} (or {@code assets/<ns>/...}) is read from every classpath directory and jar.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public MultiPackResourceManager(PackType type) {
        this.root = type.getDirectory();
        this.loader = MultiPackResourceManager.class.getClassLoader();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        URL url = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                Path base = path(roots.nextElement().toURI());
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(directory);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String rel = ns.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), rel);
                                // putIfAbsent keeps the file from the first classpath root for
                                // each id. The game's manager lets a later pack override an
                                // earlier one.
                                if (filter.test(id)) found.putIfAbsent(id, new Resource(file.toUri().toURL()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** The path of a classpath root directory, opening its jar as a file system when needed. */
    private static Path path(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(uri);
        }
        return fs.provider().getPath(uri);
    }
}
