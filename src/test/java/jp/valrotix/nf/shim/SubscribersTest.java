package jp.valrotix.nf.shim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.valrotix.nf.fml.common.EventBusSubscriber;

import org.junit.jupiter.api.Test;

/** Every {@code @EventBusSubscriber} class of the build has its row, with its mod, bus and sides. */
class SubscribersTest {
    @Test
    void eachAnnotatedClassHasItsRowAndNoRowIsStray() throws Exception {
        Set<String> rows = new HashSet<>();
        // Reads the generated subscribers list from the classpath, skipping blank lines and lines
        // starting with #, and trims each row before it is compared.
        try (InputStream in = Boot.class.getResourceAsStream("/META-INF/nfshim/subscribers.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim());
            }
        }
        Set<String> expected = new HashSet<>();
        // Locates the class output root that Boot was loaded from, so every compiled class of the
        // build can be walked.
        Path classes = Path.of(Boot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String name : classNames(classes)) {
            // Loading with initialize set to false reads the annotation without running the
            // scanned classes' static initializers.
            EventBusSubscriber a = Class.forName(name, false, Boot.class.getClassLoader())
                    .getAnnotation(EventBusSubscriber.class);
            if (a != null) {
                // Builds a row in the form modid;class;bus;sides, with the sides as enum names in
                // annotation order, joined by commas without spaces.
                expected.add(a.modid() + ";" + name + ";" + a.bus() + ";" + Arrays.stream(a.value())
                        .map(Enum::name).collect(Collectors.joining(",")));
            }
        }
        // The two differences are reported separately, so a failure tells a missing row from a
        // stray one; rows itself becomes the stray set once the expected rows are removed from it.
        Set<String> missing = new HashSet<>(expected);
        missing.removeAll(rows);
        rows.removeAll(expected);
        assertEquals(Set.of(), missing, "annotated classes without their row");
        assertEquals(Set.of(), rows, "rows without their annotated class");
    }

    private static Set<String> classNames(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            // Paths are made relative to the root and limited to the jp/valrotix/ tree; the 6
            // characters cut off are the .class suffix, and slashes become dots, giving binary
            // names that Class.forName accepts, with nested classes keeping their $.
            return files.map(p -> root.relativize(p).toString())
                    .filter(p -> p.startsWith("jp/valrotix/") && p.endsWith(".class"))
                    .map(p -> p.substring(0, p.length() - 6).replace('/', '.'))
                    .collect(Collectors.toSet());
        }
    }
}
