/*
 * Prepares Android resources for Robolectric tests. main checks a stamp first. It then copies and
 * rewrites each AAR's res through rewriteRes, gathers assets and the library activities into a
 * merged manifest, and runs aapt package once over the app's and all libraries' res.
 * writeLibraryRs then reads the R.txt that aapt wrote to produce an R class for each library
 * package. The test config and the stamp are written last, so a run that fails is repeated in full
 * next time. The static rewrites counter is shared by log and the summary line.
 */
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step (run by exec-maven-plugin): links the app's resources with every AAR's resources by
 * Debian's aapt, writes the R classes of the app and of each library package, and the
 * test_config.properties through which Robolectric finds the manifest, resource apk and assets.
 *
 * Args: appRes appManifest aarsDir outDir genDir testResDir androidAllJar customPackage
 *
 * No modern AAR links with aapt v1 as it is, so the AARs' res folders are copied with these
 * rewrites (each one is logged): id items, material's macros inlined, format dropped on android
 * attributes redeclared in a styleable, forward @id references, percent dimens, folders for API 30
 * and up dropped, android attributes that the framework-res here doesn't know dropped.
 */
public class ResTool {

    /**
     * Passed to aapt as the include package, and dumped by frameworkAttrs to learn the attribute
     * names.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Finds a -vN qualifier that is followed by "-" or by the end of the name, so
     * "values-night-v31" gives 31 and "layout-v21" gives 21.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(-|$)");
    static final Pattern ANDROID_REF = Pattern.compile("android:([A-Za-z_]+)");
    /**
     * Counts calls to log, so each dropped folder and each changed file counts once, however many
     * edits it had.
     */
    static int rewrites;

    public static void main(String[] args) throws Exception {
        Path appRes = Path.of(args[0]);
        Path appManifest = Path.of(args[1]);
        Path aarsDir = Path.of(args[2]);
        Path outDir = Path.of(args[3]);
        Path genDir = Path.of(args[4]);
        Path testResDir = Path.of(args[5]);
        Path androidAll = Path.of(args[6]);
        String customPackage = args[7];

        String stamp = stamp(appRes, appManifest, aarsDir);
        Path stampFile = outDir.resolve("stamp");
        // The generated folder must also exist, because a matching stamp alone doesn't show that
        // its sources are still there.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(genDir)) {
            System.out.println("ResTool: resources unchanged");
            return;
        }
        // Both trees are cleared so that the R files of AARs that were removed don't stay behind.
        deleteTree(outDir);
        deleteTree(genDir);
        Files.createDirectories(outDir);
        Files.createDirectories(genDir);

        Set<String> knownAndroidAttrs = frameworkAttrs();
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarsDir)) {
            // Each directory is one AAR as AarTool unpacked it. Sorting keeps the order of the -S
            // arguments fixed.
            aars = s.filter(Files::isDirectory).sorted().toList();
        }
        // With -m, aapt writes R.java under package folders in genDir. --output-text-symbols
        // writes the R.txt in outDir that writeLibraryRs reads. --auto-add-overlay lets later -S
        // folders add resources that the earlier ones don't have.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", outDir.resolve("AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", genDir.toString(), "-F", outDir.resolve("resources.ap_").toString(),
                "--output-text-symbols", outDir.toString(), "--custom-package", customPackage));
        Path assets = outDir.resolve("assets");
        Files.createDirectories(assets);
        // Robolectric reads assets from the resource apk (e.g. threetenabp's TZDB.dat).
        aapt.add("-A");
        aapt.add(assets.toString());
        if (Files.isDirectory(appRes)) {
            aapt.add("-S");
            aapt.add(appRes.toString());
        }
        // The assets folder is the sibling of res, for example src/main/res gives src/main/assets.
        Path appAssets = appRes.resolveSibling("assets");
        if (Files.isDirectory(appAssets)) {
            // App assets are copied before the library assets, which use REPLACE_EXISTING, so a
            // library file with the same path replaces the app's.
            copyTree(appAssets, assets);
        }
        StringBuilder activities = new StringBuilder();
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            if (Files.isDirectory(res)) {
                // Each library's rewritten res goes to outDir/aar-res/<aar>/res, leaving the
                // unpacked AAR untouched.
                Path copy = outDir.resolve("aar-res").resolve(aar.getFileName()).resolve("res");
                rewriteRes(aar.getFileName().toString(), res, copy, knownAndroidAttrs);
                aapt.add("-S");
                aapt.add(copy.toString());
            }
            if (Files.isDirectory(aar.resolve("assets"))) {
                copyTree(aar.resolve("assets"), assets);
            }
            Path manifest = aar.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Matches self-closing activity elements and whole ones. DOTALL lets a body span
                // lines, and the lazy match stops at the first closing tag.
                Matcher m = Pattern.compile("<activity\\b[^>]*/>|<activity\\b.*?</activity>", Pattern.DOTALL)
                        .matcher(Files.readString(manifest));
                while (m.find()) {
                    activities.append("        ").append(m.group()).append('\n');
                }
            }
        }
        System.out.println("ResTool: " + rewrites + " rewrites of library resources");
        // The library activities are inserted just before the closing application tag. If the app
        // manifest has none, nothing is added.
        String manifest = Files.readString(appManifest)
                .replace("</application>", activities + "    </application>");
        Files.writeString(outDir.resolve("AndroidManifest.xml"), manifest);

        // inheritIO shows aapt's messages in the build log. A failure throws before the config and
        // the stamp are written.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        writeLibraryRs(aars, outDir.resolve("R.txt"), genDir, androidAll, customPackage);

        Path config = testResDir.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + outDir.resolve("AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + outDir.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_assets=" + assets.toAbsolutePath()
                + "\nandroid_custom_package=" + customPackage + "\n");
        Files.writeString(stampFile, stamp);
    }

    // ---- rewrites of the libraries' resources ----

    static void rewriteRes(String aar, Path res, Path copy, Set<String> known) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).toList();
        }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            // Macros from every values folder are collected first, even from the v30+ folders
            // dropped later, so a reference in any file can be inlined.
            if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
                Matcher m = macro.matcher(Files.readString(f));
                while (m.find()) {
                    macros.put(m.group(1), m.group(2));
                }
            }
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = VERSION.matcher(folder);
            // Whole v30+ folders are skipped, whatever their resource type.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) {
                log(aar, "dropped folder " + folder);
                continue;
            }
            Path target = copy.resolve(res.relativize(f));
            Files.createDirectories(target.getParent());
            // Files that aren't XML, such as images, are copied unchanged.
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f);
            String out = text;
            // A reference is only replaced when a quote or "<" follows it, so macro "m" leaves
            // "@macro/m2" alone. For example, with m mapped to ?attr/colorPrimary,
            // color="@macro/m" becomes color="?attr/colorPrimary".
            for (Map.Entry<String, String> e : macros.entrySet()) {
                out = out.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                        .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            }
            if (folder.startsWith("values")) {
                out = out.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                // Both forms of an id become an empty id item, and any text inside an id element
                // is dropped.
                out = out.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                out = out.replaceAll("<id name=\"([^\"]+)\">[^<]*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Removes format from a redeclared android attribute, with format either after the
                // name (this line) or before it (next line).
                out = out.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                out = out.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
                // For example, <dimen name="w">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="w">50%</item>.
                out = out.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // The three alternatives are a bare android attribute in a styleable, a style item
                // that sets an android attribute, and an item whose value is ?android:attr/X. Each
                // is removed when its name is not in the framework set.
                out = dropUnknown(out, known, Pattern.compile(
                        "<attr name=\"android:([A-Za-z_]+)\"\\s*/>|<item name=\"android:([A-Za-z_]+)\">[^<]*</item>"
                        + "|<item name=\"[^\"]+\">\\?android:attr/([A-Za-z_]+)</item>"));
            } else {
                // Turning every @id reference into @+id creates the id when a layout refers to it
                // before it is declared.
                out = out.replaceAll("\"@id/", "\"@+id/");
                // The leading whitespace is part of each match, so removing an unknown android
                // attribute, or a ?android:attr reference to one, leaves no gap.
                out = dropUnknown(out, known, Pattern.compile(
                        "\\s+android:([A-Za-z_]+)=\"[^\"]*\"|\\s+[A-Za-z_]+:[A-Za-z_]+=\"\\?android:attr/([A-Za-z_]+)\""));
            }
            // The file is always written, but it is logged only when its text changed.
            if (!out.equals(text)) {
                log(aar, "rewrote " + res.relativize(f));
            }
            Files.writeString(target, out);
        }
    }

    static String dropUnknown(String text, Set<String> known, Pattern p) {
        Matcher m = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The pattern alternatives are exclusive, so exactly one group holds the attribute
            // name.
            String name = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            // quoteReplacement keeps a "$" or "\" in a kept match literal.
            m.appendReplacement(sb, known.contains(name) ? Matcher.quoteReplacement(m.group()) : "");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void log(String aar, String what) {
        rewrites++;
        System.out.println("ResTool: " + aar + ": " + what);
    }

    static Set<String> frameworkAttrs() throws Exception {
        // Stderr is merged into the dump, and every android:attr/NAME found anywhere in the output
        // counts as known.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Set<String> known = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z_]+)").matcher(dump);
        while (m.find()) {
            known.add(m.group(1));
        }
        return known;
    }

    // ---- R classes of the libraries ----

    static void writeLibraryRs(List<Path> aars, Path finalRTxt, Path genDir, Path androidAll, String appPackage)
            throws Exception {
        // R.txt lines look like "int string app_name 0x7f0a0001" and are split into at most four
        // parts. An array line keeps its whole "{ ... }" value in the fourth part.
        Map<String, String> values = new HashMap<>();            // "type name" -> value
        Map<String, List<String[]>> styleables = new HashMap<>(); // styleable -> [attr entry name, id]
        String[] current = null;
        String currentName = null;
        for (String line : Files.readAllLines(finalRTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts[0].equals("int[]")) {
                currentName = parts[2];
                // Removing braces and spaces before splitting on commas gives the ids of the
                // current styleable.
                current = parts[3].replaceAll("[{} ]", "").split(",");
                styleables.put(currentName, new ArrayList<>());
            } else if (parts[1].equals("styleable")) {
                // An index line "int styleable Foo_bar 1" must follow its Foo array. With ids
                // {0x7f010001, 0x7f010005} it records ["bar", "0x7f010005"].
                int index = Integer.parseInt(parts[3]);
                styleables.get(currentName).add(new String[] {
                        parts[2].substring(currentName.length() + 1), current[index]});
            } else {
                values.put(parts[1] + " " + parts[2], parts[3]);
            }
        }
        Map<String, Integer> androidAttrs = new HashMap<>();
        // A null parent makes android.R$attr load from the android-all jar, and getFields gives
        // only public fields.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            for (Field f : loader.loadClass("android.R$attr").getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    androidAttrs.put(f.getName(), f.getInt(null));
                }
            }
        }

        // Library R.txt files supply only names. Their values come from the linked R.txt, because
        // aapt assigned new ids when linking.
        Map<String, Map<String, Set<String>>> byPackage = new TreeMap<>(); // package -> type -> names
        Map<String, Map<String, List<String>>> libStyleables = new HashMap<>(); // package -> styleable -> attrs
        for (Path aar : aars) {
            Path rTxt = aar.resolve("R.txt");
            Path manifest = aar.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(manifest)) {
                continue;
            }
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // The app package is skipped because aapt already writes that R through
            // --custom-package. AARs that share a package merge into one R.
            if (!m.find() || m.group(1).equals(appPackage)) {
                continue;
            }
            Map<String, Set<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            Map<String, List<String>> own = libStyleables.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            String styleable = null;
            for (String line : Files.readAllLines(rTxt)) {
                String[] parts = line.split(" ", 4);
                // Lines with fewer than three parts, such as blank lines, are ignored.
                if (parts.length < 3) {
                    continue;
                }
                if (parts[0].equals("int[]")) {
                    styleable = parts[2];
                    own.computeIfAbsent(styleable, k -> new ArrayList<>());
                } else if (parts[1].equals("styleable")) {
                    List<String> attrs = own.get(styleable);
                    String attr = parts[2].substring(styleable.length() + 1);
                    if (!attrs.contains(attr)) {
                        attrs.add(attr);
                    }
                } else {
                    types.computeIfAbsent(parts[1], k -> new java.util.TreeSet<>()).add(parts[2]);
                }
            }
        }
        for (Map.Entry<String, Map<String, Set<String>>> pkg : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            Map<String, List<String>> own = libStyleables.get(pkg.getKey());
            // A styleable class is written only when the library declared styleables.
            if (!own.isEmpty()) {
                sb.append("    public static final class styleable {\n");
                writeStyleables(sb, own, styleables, androidAttrs);
                sb.append("    }\n");
            }
            for (Map.Entry<String, Set<String>> type : pkg.getValue().entrySet()) {
                sb.append("    public static final class ").append(type.getKey()).append(" {\n");
                {
                    for (String name : type.getValue()) {
                        // A name that the linked R.txt doesn't hold gets 0, so the field still
                        // compiles.
                        String value = values.getOrDefault(type.getKey() + " " + name, "0");
                        sb.append("        public static int ").append(name).append(" = ").append(value).append(";\n");
                    }
                }
                sb.append("    }\n");
            }
            sb.append("}\n");
            // For example, com.example.lib becomes genDir/com/example/lib/R.java.
            Path file = genDir.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
        }
    }

    /** Each styleable as linked here; an android attribute dropped from it is put back with its id, in id order. */
    static void writeStyleables(StringBuilder sb, Map<String, List<String>> wanted, Map<String, List<String[]>> linked,
            Map<String, Integer> androidAttrs) {
        for (Map.Entry<String, List<String>> s : wanted.entrySet()) {
            // The linked list is copied, with an empty one as default, so adding entries leaves
            // the shared map unchanged.
            List<String[]> attrs = new ArrayList<>(linked.getOrDefault(s.getKey(), List.of()));
            Set<String> present = new HashSet<>();
            for (String[] a : attrs) {
                present.add(a[0]);
            }
            for (String attr : s.getValue()) {
                // substring(8) strips "android_", so "android_textColor" is looked up as textColor
                // in android-all. Attributes that rewriteRes dropped come back this way.
                if (!present.contains(attr) && attr.startsWith("android_")
                        && androidAttrs.containsKey(attr.substring(8))) {
                    attrs.add(new String[] {attr, String.format("0x%08x", androidAttrs.get(attr.substring(8)))});
                }
            }
            // Long.decode parses the hex ids, and each index constant below is then the entry's
            // position after sorting. For example, an android id 0x0101014f sorts before
            // 0x7f010001 and gets index 0.
            attrs.sort((a, b) -> Long.compare(Long.decode(a[1]), Long.decode(b[1])));
            sb.append("        public static int[] ").append(s.getKey()).append(" = {");
            for (int i = 0; i < attrs.size(); i++) {
                sb.append(i == 0 ? " " : ", ").append(attrs.get(i)[1]);
            }
            sb.append(" };\n");
            for (int i = 0; i < attrs.size(); i++) {
                sb.append("        public static int ").append(s.getKey()).append('_').append(attrs.get(i)[0])
                        .append(" = ").append(i).append(";\n");
            }
        }
    }

    // ---- files ----

    static String stamp(Path appRes, Path manifest, Path aars) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The stamp covers the app res, the manifest, the AAR folder and the tools folder two
        // levels above the manifest's folder, for example project/tools for
        // project/src/main/AndroidManifest.xml. Roots that don't exist are skipped.
        for (Path root : List.of(appRes, manifest, aars, manifest.toAbsolutePath().getParent().resolve("../../tools").normalize())) {
            if (!Files.exists(root)) {
                continue;
            }
            // Only the top level of the AAR folder is walked, so the stamp there follows the names
            // and times of the AAR folders themselves.
            try (Stream<Path> s = Files.walk(root, root.equals(aars) ? 1 : Integer.MAX_VALUE)) {
                s.sorted().forEach(p -> sb.append(p).append(p.toFile().lastModified()).append('\n'));
            }
        }
        // Every path with its modification time, in sorted order, goes into a single string hash,
        // written in hex.
        return Integer.toHexString(sb.toString().hashCode());
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                // The relative path is passed as a string, and files with the same path are
                // replaced.
                Path target = to.resolve(from.relativize(f).toString());
                Files.createDirectories(target.getParent());
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parents, and the root goes last.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.delete(p);
            }
        }
    }
}
