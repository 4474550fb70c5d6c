import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin as `java AarTool.java <aar dir> <classes out> <aars out>`):
 * unpacks every AAR's classes.jar and libs/*.jar into one class folder, and its res/, assets/,
 * R.txt and AndroidManifest.xml into a folder of its own for the resource step.
 */
public class AarTool {

    public static void main(String[] args) throws IOException {
        Path aarDir = Path.of(args[0]);
        Path classesOut = Path.of(args[1]);
        Path aarsOut = Path.of(args[2]);
        Files.createDirectories(classesOut);
        // The whole run is skipped when the AAR output folder is newer than the AAR folder itself.
        // It compares the timestamps of the two directories, not of the files inside them. The
        // class folder is still created first.
        if (Files.isDirectory(aarsOut) && Files.getLastModifiedTime(aarsOut).compareTo(Files.getLastModifiedTime(aarDir)) > 0) {
            System.out.println("AarTool: AARs unchanged");
            return;
        }
        try (var files = Files.list(aarDir)) {
            // Sorting makes the order fixed, and that order decides which duplicate class file
            // survives.
            for (Path aar : files.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                // Only a trailing ".aar" is removed, so "foo-1.0.aar" gives the folder "foo-1.0".
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path own = aarsOut.resolve(name);
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory()) {
                            continue;
                        }
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            // readAllBytes reads only the current zip entry, so the nested jar is
                            // unpacked from memory.
                            unjar(zip.readAllBytes(), classesOut);
                        } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt")
                                || n.equals("AndroidManifest.xml")) {
                            Path target = own.resolve(n);
                            Files.createDirectories(target.getParent());
                            // Files.copy reads only up to the end of the current entry and leaves
                            // the zip stream open, so the loop can move on to the next entry.
                            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    private static void unjar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // The class folder mixes many jars, so it leaves out each jar's manifest and its
                // signature files.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) {
                    continue;
                }
                Path target = out.resolve(n);
                Files.createDirectories(target.getParent());
                copy(zip, target);
            }
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
