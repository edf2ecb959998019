// Build step (run by exec-maven-plugin as `java build/Resources.java <project dir> <build dir>`):
// unpacks the AARs that the pom copied into <build dir>/aars (classes into classes/, res/ adapted for
// Debian's aapt v1 and framework-res of API 29), runs aapt into app.mdm.mobile.R and resources.apk, checks
// that the hand-written androidx/recyclerview/R.java keeps its ids, and writes the test_config.properties
// through which Robolectric finds the manifest and the resources. Skips itself when no input changed.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The static macros map is the only state kept between calls; every other step passes its paths
 * and lists as arguments, and main runs the steps in a fixed order: unpack, adapt, pins, aapt, id
 * check, properties, stamp.
 */
public class Resources {
    /**
     * Given to aapt with -I as the base resource table, so library res may only use android:
     * resources and attributes that this file defines.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Finds a platform-version qualifier such as "-v31" followed by "-" or the end of the folder
     * name, e.g. "values-v31" or "layout-land-v30"; group 1 holds the number.
     */
    static final Pattern QUALIFIER_V = Pattern.compile("-v(\\d+)(-|$)");
    /**
     * Filled by the first pass of each adapt call and never cleared, so macros read from an
     * earlier AAR's res stay visible to later ones; a later definition of the same name replaces
     * the earlier one.
     */
    static final Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath(), out = Path.of(args[1]).toAbsolutePath();
        Path res = project.resolve("src/main/res"), manifest = project.resolve("src/main/AndroidManifest.xml");
        Path assets = project.resolve("src/main/assets"), apk = out.resolve("resources.apk");
        Path stamp = out.resolve("resources.stamp");
        // The script itself is one of the inputs, so editing this build step also makes the stamp
        // stale.
        String inputs = listing(res, assets, manifest, out.resolve("aars"), out.resolve("aars-test"),
                project.resolve("build/Resources.java"));
        // Skips only when the apk exists and the stamp matches the new listing exactly. The stamp
        // is written as the very last step, so a run that failed part way is done again in full.
        if (Files.exists(apk) && Files.exists(stamp) && Files.readString(stamp).equals(inputs)) return;

        Path classes = out.resolve("classes"), testClasses = out.resolve("test-classes");
        Path adapted = out.resolve("aar-res"), generated = out.resolve("generated-sources/r");
        // Both output trees are wiped, so res or R sources from an AAR that was since removed do
        // not linger into the aapt run.
        delete(adapted);
        delete(generated);
        Files.createDirectories(generated);
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : list(out.resolve("aars"))) unpack(aar, classes, adapted, resDirs, packages);
        // Test AARs only add classes, to test-classes; the null arguments make unpack stop before
        // any res or package handling.
        for (Path aar : list(out.resolve("aars-test"))) unpack(aar, testClasses, null, null, null);
        // Adapting starts only after every AAR is unpacked, and runs in sorted AAR order.
        for (Path dir : resDirs) adapt(dir);

        Path pins = out.resolve("pins/res");
        // The project's own res comes first, then each AAR's adapted res in sorted AAR order; the
        // same order is used for the pins scan and for the -S flags.
        List<Path> all = new ArrayList<>(List.of(res));
        all.addAll(resDirs);
        writePins(all, pins);

        // -m with -J writes R.java into package folders; --non-constant-id makes the ids plain
        // "public static int" fields, which is the form fields() parses; --custom-package puts
        // that R under app.mdm.mobile.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", manifest.toString(), "-I", FRAMEWORK, "-J", generated.toString(),
                "-F", apk.toString(), "--custom-package", "app.mdm.mobile"));
        // Each library package named here gets its own R class with the same ids, e.g. two
        // packages are passed as "a.b:c.d".
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        for (Path dir : all) cmd.addAll(List.of("-S", dir.toString()));
        // The generated pins folder is added last, after every real resource folder.
        cmd.addAll(List.of("-S", pins.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // inheritIO sends aapt's messages straight to the build log; a nonzero exit stops the
        // build before any check or properties are written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // This must follow aapt, because it reads the R.java that aapt has just generated.
        checkRecyclerViewIds(project.resolve("src/main/java/androidx/recyclerview/R.java"),
                generated.resolve("app/mdm/mobile/R.java"));
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // These keys point the test runner at the source manifest, the packaged resources and the
        // R package.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=app.mdm.mobile\n");
        Files.writeString(stamp, inputs);
    }

    /**
     * Builds one line per regular file: path, size and modification time in milliseconds, sorted
     * inside each root. A missing root adds nothing, so creating an empty assets folder leaves the
     * listing unchanged, but adding a file to it does not.
     */
    static String listing(Path... roots) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                    b.append(f).append(' ').append(Files.size(f)).append(' ')
                            .append(Files.getLastModifiedTime(f).toMillis()).append('\n');
            }
        }
        return b.toString();
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the order in which AARs are processed, and with it the order of
            // resDirs, of packages and of the macros map.
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Classes (and libs/*.jar) into classes; res/ into adapted/<name>; the R package when R.txt has entries. */
    static void unpack(Path aar, Path classes, Path adapted, List<Path> resDirs, List<String> packages)
            throws IOException {
        // The file name minus ".aar" names this AAR's folder under aar-res.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            boolean hasSymbols = false;
            String pkg = null;
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(zip.getInputStream(e), classes);
                } else if (adapted != null && n.startsWith("res/")) {
                    // The second path segment is the resource folder, e.g.
                    // "res/values-v31/values.xml" gives "values-v31", which is dropped.
                    if (skippedFolder(n.split("/")[1])) continue;
                    Path target = adapted.resolve(name).resolve(n);
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (n.equals("R.txt")) {
                    // Only the byte length counts: an R.txt that holds any bytes at all makes the
                    // package eligible for --extra-packages.
                    hasSymbols = zip.getInputStream(e).readAllBytes().length > 0;
                } else if (n.equals("AndroidManifest.xml")) {
                    // Takes the first package="..." in the manifest text; when there is none, pkg
                    // stays null and no R package is added.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(
                            new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                }
            }
            if (adapted == null) return;
            Path dir = adapted.resolve(name).resolve("res");
            // An AAR whose res was empty or made up only of skipped folders adds no -S folder.
            if (Files.isDirectory(dir)) resDirs.add(dir);
            // recyclerview's R is the hand-written src/main/java/androidx/recyclerview/R.java.
            if (hasSymbols && pkg != null && !pkg.equals("androidx.recyclerview") && !packages.contains(pkg))
                packages.add(pkg);
        }
    }

    static boolean skippedFolder(String folder) {
        Matcher m = QUALIFIER_V.matcher(folder);
        // Folders above v29 are dropped because the framework used is API 29; "values-v29" is
        // kept, "values-v30" is not, and a folder with no -vN qualifier is always kept.
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    static void extractJar(InputStream jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Each jar's manifest and module-info are left out, so they are not written into
                // the merged classes folder.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.equals("module-info.class")) continue;
                Path target = classes.resolve(n);
                Files.createDirectories(target.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** What aapt v1 with API 29's framework rejects in library res, rewritten (first the macros, then the rest). */
    static void adapt(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Matches a macro whose body has no nested tags; group 1 is the name and group 2 is the
        // raw text, which is trimmed before it is stored.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // The second pass needs the first to have finished, so that a macro used in one file but
        // defined in another file of the same folder is already known.
        for (Path f : files) {
            String text = Files.readString(f), was = text;
            // Any values folder counts, qualified or not, e.g. "values" or "values-night-v8".
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // In order: macro definitions are removed; <id> becomes an id item; the format is
                // dropped from redeclared android: attrs, with format given either after or before
                // the name; percentage dimens become fraction items, e.g. <dimen
                // name="x">50%</dimen> becomes <item name="x" type="dimen"
                // format="fraction">50%</item>; the android:lStar reference becomes a local float
                // attr.
                text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                        .replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"(\\s+name=\"android:[^\"]+\")", "<attr$1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            } else {
                // In layouts and other non-values XML, "@id/" references become "@+id/"
                // declarations, and android:lStar attributes are removed.
                text = text.replace("\"@id/", "\"@+id/").replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            }
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
            StringBuilder b = new StringBuilder();
            while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.get(m.group(1))));
            m.appendTail(b);
            text = b.toString();
            // A file is rewritten only when something changed.
            if (!text.equals(was)) Files.writeString(f, text);
        }
    }

    /**
     * aapt v1 needs attr first once any type id is fixed (src/main/res/values/public.xml fixes attr, dimen and
     * id for recyclerview's R): every other type present gets a fixed id too, 0x02 upward around 04, 07, 0a.
     */
    static void writePins(List<Path> dirs, Path pins) throws IOException {
        // A TreeMap keeps the types in alphabetical order, which fixes which pinned id each type
        // gets; the value is the first resource name seen for that type.
        TreeMap<String, String> one = new TreeMap<>();
        // Captures the tag, the name and an optional type that must follow the name directly.
        Pattern element = Pattern.compile("<(\\w[\\w-]*)\\s+name=\"([^\"]+)\"(?:\\s+type=\"(\\w+)\")?");
        for (Path dir : dirs) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path folder : s.sorted().collect(Collectors.toList())) {
                    // The type is the folder name up to the first "-", e.g. "drawable-hdpi" gives
                    // drawable and "mipmap-anydpi-v26" gives mipmap.
                    String type = folder.getFileName().toString().split("-")[0];
                    try (Stream<Path> fs = Files.list(folder)) {
                        for (Path f : fs.sorted().collect(Collectors.toList())) {
                            String n = f.getFileName().toString();
                            if (!type.equals("values")) {
                                // A file resource is named by its file name up to the first dot,
                                // so "ic_x.9.png" gives "ic_x".
                                one.putIfAbsent(type, n.substring(0, n.indexOf('.')));
                                continue;
                            }
                            // Whole declare-styleable blocks are cut out, so neither the styleable
                            // nor the attrs nested inside it are taken as entries.
                            String text = Files.readString(f).replaceAll("(?s)<declare-styleable.*?</declare-styleable>", "");
                            Matcher m = element.matcher(text);
                            while (m.find()) {
                                String t = m.group(1);
                                // An item with a type counts under that type, and string-array,
                                // integer-array and the like count as array; an item with no type
                                // stays "item" and is skipped.
                                if (t.equals("item") && m.group(3) != null) t = m.group(3);
                                else if (t.endsWith("-array")) t = "array";
                                if (!Set.of("item", "public", "attr", "enum", "flag", "macro", "eat-comment").contains(t))
                                    one.putIfAbsent(t, m.group(2));
                            }
                        }
                    }
                }
            }
        }
        // These three are already pinned by the project's own public.xml, so they get no entry
        // here.
        one.keySet().removeAll(Set.of("attr", "dimen", "id"));
        StringBuilder b = new StringBuilder("<resources>\n");
        // Example: for array, bool, color, drawable and layout, the ids run 02, 03, then 05 (04 is
        // skipped), 06, then 08 (07 is skipped).
        int id = 2;
        for (Map.Entry<String, String> e : one.entrySet()) {
            while (id == 4 || id == 7 || id == 10) id++;
            // Each line pins one named resource of its type to entry 0 in type slot id, e.g.
            // 0x7f050000 for slot 5.
            b.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", e.getKey(), e.getValue(), id++));
        }
        Files.createDirectories(pins.resolve("values"));
        Files.writeString(pins.resolve("values/public.xml"), b.append("</resources>\n").toString());
    }

    /**
     * Maps "class.field" to the lowercased hex value, taking the class from the most recent
     * "static final class" seen above the field.
     */
    static Map<String, String> fields(String java) {
        Map<String, String> found = new HashMap<>();
        String cls = "";
        // Only hex initialisers are matched; a field written any other way is not recorded.
        Matcher m = Pattern.compile("static final class (\\w+)|public static int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(java);
        while (m.find()) {
            // The lowercasing makes "0x7F04" and "0x7f04" compare equal.
            if (m.group(1) != null) cls = m.group(1);
            else found.put(cls + "." + m.group(2), m.group(3).toLowerCase());
        }
        return found;
    }

    static void checkRecyclerViewIds(Path handWritten, Path generated) throws IOException {
        // Without a hand-written recyclerview R there is nothing to check.
        if (!Files.exists(handWritten)) return;
        Map<String, String> app = fields(Files.readString(generated));
        for (Map.Entry<String, String> e : fields(Files.readString(handWritten)).entrySet()) {
            // Every hand-written field has to appear with the same value in the generated R; a
            // field the table lacks compares against null and is reported with "null".
            if (!e.getValue().equals(app.get(e.getKey())))
                throw new IllegalStateException("androidx/recyclerview/R.java " + e.getKey() + " = " + e.getValue()
                        + " but the resource table has " + app.get(e.getKey()));
        }
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
