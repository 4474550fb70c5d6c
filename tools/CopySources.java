/*
 * Rebuilds the compiled source folder as a copy of the source tree, leaving out the files whose
 * relative paths appear in the list file.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Build step (`java CopySources.java <src> <out> <list>`): copies the sources into the folder that is
 * compiled, less the first-commit files still out of the build, named one a line in the list.
 */
public class CopySources {

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Set<String> left = new HashSet<>();
        // In the list, blank lines and lines starting with "#" are ignored, and entries are
        // trimmed. Entries are paths relative to the source root with forward slashes, such as
        // "com/x/Foo.java".
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                left.add(line.trim());
            }
        }
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                // The paths are deleted in reverse order so children go before their parents. The
                // output root itself is deleted too and recreated below as needed.
                for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) {
                    Files.delete(p);
                }
            }
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) {
            files = s.filter(Files::isRegularFile).toList();
        }
        for (Path f : files) {
            // Backslashes become slashes so that list entries match on Windows as well.
            String rel = src.relativize(f).toString().replace('\\', '/');
            if (!left.contains(rel)) {
                Path target = out.resolve(rel);
                Files.createDirectories(target.getParent());
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
