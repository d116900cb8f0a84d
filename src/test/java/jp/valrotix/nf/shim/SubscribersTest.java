package jp.valrotix.nf.shim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every {@code @EventBusSubscriber} class in the sources has its row, with its bus and sides. */
class SubscribersTest {
    private static final Pattern ANNOTATED = Pattern.compile(
            "@EventBusSubscriber\\s*\\(([^)]*)\\)(?:\\s*@\\w+(?:\\([^)]*\\))?)*[\\s\\w]*?(?:class|interface|enum|record)\\s+(\\w+)");

    @Test
    void eachAnnotatedClassHasItsRow() throws IOException {
        Set<String> rows = new HashSet<>();
        try (InputStream in = Boot.class.getResourceAsStream("/META-INF/nfshim/subscribers.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.trim().split(";", -1);
                if (f.length == 4 && !line.startsWith("#")) {
                    // Subscribers nest one level at most, so Outer$Inner reads as Outer.Inner.
                    rows.add(f[0] + ";" + f[1].replace('$', '.') + ";" + f[2] + ";" + f[3]);
                }
            }
        }
        Set<String> expected = new HashSet<>();
        Path root = Path.of("src/main/java");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
                String src = Files.readString(p);
                String outer = root.relativize(p).toString().replace('/', '.').replaceAll("\\.java$", "");
                Matcher m = ANNOTATED.matcher(src);
                while (m.find()) {
                    String args = m.group(1);
                    Matcher id = Pattern.compile("modid\\s*=\\s*\"(\\w+)\"").matcher(args);
                    id.find();
                    String name = m.group(2).equals(outer.substring(outer.lastIndexOf('.') + 1))
                            ? outer : outer + "." + m.group(2);
                    expected.add(id.group(1) + ";" + name + ";" + (args.contains("Bus.MOD") ? "MOD" : "GAME")
                            + ";" + (args.contains("Dist.CLIENT") ? "CLIENT" : "CLIENT,DEDICATED_SERVER"));
                }
            }
        }
        Set<String> missing = new HashSet<>(expected);
        missing.removeAll(rows);
        rows.removeAll(expected);
        assertEquals(Set.of(), missing, "annotated classes without their row");
        assertEquals(Set.of(), rows, "rows without their annotated class");
    }
}
