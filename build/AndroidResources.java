import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) before compiling; what the Android Gradle plugin
 * would do for a Maven build that runs on Robolectric:
 * - unpacks each AAR's classes.jar and libs/*.jar into target/classes;
 * - collects the libraries' string resources (read at runtime, e.g. Material3's m3c_* strings)
 *   and packages them with the app's res/ and assets/ through Debian's aapt, which writes the
 *   app's R.java and the resource apk;
 * - writes each library's R class from its R.txt, with the packaged ids where a resource is
 *   packaged and one id per distinct resource name elsewhere;
 * - writes com/android/tools/test_config.properties, through which Robolectric finds the app's
 *   manifest, resources and assets.
 *
 * Usage: java build/AndroidResources.java BASEDIR FRAMEWORK_RES_APK
 */
public class AndroidResources {
    static final String APP_PACKAGE = "com.calsafen.carverdict";

    public static void main(String[] args) throws Exception {
        // Absolute, so the paths handed to aapt and written into test_config.properties hold
        // whatever directory the tests run from.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path framework = Path.of(args[1]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Path libRes = target.resolve("lib-res");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        Files.createDirectories(libRes.resolve("values"));

        // Sorted by package; AARs that share a package add their R.txt lines to one list, and so
        // to one R class.
        Map<String, List<String>> rTxtByPackage = new TreeMap<>();
        // putIfAbsent below keeps the first definition of each string name, and the AARs are
        // walked in sorted order, so the same one wins on every build.
        Map<String, String> strings = new LinkedHashMap<>();
        Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
        // DOTALL lets a string's text span lines; the lazy body stops at the first closing tag,
        // and a self-closing string matches too.
        Pattern stringEl = Pattern.compile("<string name=\"([^\"]+)\"[^>]*?(?:/>|>.*?</string>)", Pattern.DOTALL);
        List<Path> aars;
        // Files.list throws if target/aar does not exist.
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = null;
                List<String> rTxt = List.of();
                for (ZipEntry e : zip.stream().toList()) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpack(zip.getInputStream(e), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = pkgAttr.matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        rTxt = read(zip.getInputStream(e)).lines().filter(l -> !l.isBlank()).toList();
                    } else if (name.equals("res/values/values.xml")) {
                        Matcher m = stringEl.matcher(read(zip.getInputStream(e)));
                        // xliff placeholders and tools attributes carry prefixes bound only in the
                        // library's file: keep their text, drop the markup.
                        while (m.find()) strings.putIfAbsent(m.group(1), m.group()
                            .replaceAll("</?\\w+:g\\b[^>]*>", "").replaceAll(" \\w+:\\w+=\"[^\"]*\"", ""));
                    }
                }
                // An AAR without a manifest package or an R.txt still has its jars unpacked, but
                // gets no R class.
                if (pkg != null && !rTxt.isEmpty()) {
                    rTxtByPackage.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(rTxt);
                }
            }
        }
        StringBuilder values = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<resources>\n");
        strings.values().forEach(s -> values.append("    ").append(s).append('\n'));
        Files.writeString(libRes.resolve("values/values.xml"), values.append("</resources>\n"));

        // -m writes R.java under package folders in -J. aapt takes the first match left to right
        // among the -S folders, so the app's res overrides lib-res, and --auto-add-overlay lets
        // lib-res add names the app lacks. -I supplies the android: resources.
        List<String> aapt = new ArrayList<>(List.of(
            "aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-S", res.toString(), "-S", libRes.toString(),
            "-I", framework.toString(), "-J", gen.toString(), "-F", apk.toString()));
        // -A is passed only when the folder exists; the config below names it either way.
        if (Files.isDirectory(assets)) aapt.addAll(List.of("-A", assets.toString()));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // A failing aapt stops the build before any library R class or the config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + aapt);

        // Ids that aapt gave the packaged resources: "type/name" -> id.
        Map<String, Integer> ids = new TreeMap<>();
        // aapt names this file after the manifest's package, which must equal APP_PACKAGE or this
        // read throws.
        String appR = Files.readString(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));
        // Relies on aapt's layout, where each inner class closes with "    }" on its own line.
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(appR);
        while (cls.find()) {
            // Only hex values match, so int[] arrays and decimal styleable indices are skipped.
            // Parsing as long lets ids with the top bit set through the cast.
            Matcher f = Pattern.compile("public static final int (\\w+)=0x([0-9a-fA-F]+);").matcher(cls.group(2));
            while (f.find()) ids.put(cls.group(1) + "/" + f.group(1), (int) Long.parseLong(f.group(2), 16));
        }
        // Shared by all libraries, so each type's block is handed out once, and a name missing
        // from the apk gets the same id in every library that lists it.
        Map<String, Integer> nextByType = new TreeMap<>();
        for (Map.Entry<String, List<String>> lib : rTxtByPackage.entrySet()) {
            // aapt has already written the app's own R.java; writing it here would replace it.
            if (lib.getKey().equals(APP_PACKAGE)) continue;
            writeLibraryR(lib.getKey(), lib.getValue(), ids, nextByType, gen);
        }

        // Under target/classes it lands on the test classpath, where Robolectric looks it up as
        // this resource.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** One R class for a library package; fields are not final, as in a library's own build. */
    static void writeLibraryR(String pkg, List<String> rTxt, Map<String, Integer> ids,
                              Map<String, Integer> nextByType, Path gen) throws IOException {
        Map<String, StringBuilder> byType = new TreeMap<>();
        Map<String, String> styleableArrays = new LinkedHashMap<>();
        for (String line : rTxt) {
            // R.txt lines read "int type name value" or "int[] styleable name { ... }". A limit of
            // 4 keeps an array's spaced body whole in parts[3].
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            String type = parts[1], name = parts[2];
            if (parts[0].equals("int[]")) {
                styleableArrays.put(name, parts[3]);
            } else if (type.equals("styleable")) {
                byType.computeIfAbsent(type, k -> new StringBuilder()).append(
                    "        public static int " + name + " = " + parts[3] + ";\n");
            } else {
                String key = type + "/" + name;
                Integer id = ids.get(key);
                if (id == null) {
                    // One block of ids per type, above the ones aapt gives out.
                    id = nextByType.computeIfAbsent(type, k -> 0x7f400000 + (nextByType.size() << 16));
                    nextByType.put(type, id + 1);
                    ids.put(key, id);
                }
                byType.computeIfAbsent(type, k -> new StringBuilder()).append(
                    String.format("        public static int %s = 0x%08x;%n", name, id));
            }
        }
        // A styleable's array holds attr ids: android ones stay, library ones take the attr's id
        // as given above; its index entries (Name_attr) say which attr stands at each place.
        for (Map.Entry<String, String> arr : styleableArrays.entrySet()) {
            String name = arr.getKey();
            // "{ 0x0101, 0x7f01 }" becomes "0x0101,0x7f01", and "{ }" gives an empty array.
            String body = arr.getValue().replaceAll("[{}\\s]", "");
            String[] values = body.isEmpty() ? new String[0] : body.split(",");
            for (String line : rTxt) {
                String[] parts = line.split(" ", 4);
                if (parts.length == 4 && parts[0].equals("int") && parts[1].equals("styleable")
                    && parts[2].startsWith(name + "_")) {
                    int index = Integer.parseInt(parts[3].trim());
                    String attr = parts[2].substring(name.length() + 1);
                    Integer id = ids.get("attr/" + attr);
                    // An index past the array's end, or an attr with no id, leaves the R.txt value
                    // in place.
                    if (index < values.length && !attr.startsWith("android_") && id != null) {
                        values[index] = String.format("0x%08x", id);
                    }
                }
            }
            byType.computeIfAbsent("styleable", k -> new StringBuilder()).append(
                "        public static int[] " + name + " = { " + String.join(", ", values) + " };\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : byType.entrySet()) {
            out.append("    public static final class ").append(t.getKey()).append(" {\n")
                .append(t.getValue()).append("    }\n");
        }
        Path file = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.append("}\n"));
    }

    static String read(InputStream in) throws IOException {
        try (in) {
            // try (in) closes the entry stream; the bytes are decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Unzips a jar into dir; an entry that is already there is kept (first library wins). */
    static void unpack(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String name = e.getName();
                // Jar signature files and the manifest describe a single jar, not the merged
                // folder, so they are dropped.
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith(".SF")
                    || name.endsWith(".RSA") || name.endsWith(".DSA")) continue;
                Path out = dir.resolve(name).normalize();
                // The normalized path must stay under dir, so an entry like "../x" is skipped. The
                // exists check keeps the first copy, which Files.copy would otherwise reject with
                // FileAlreadyExistsException.
                if (!out.startsWith(dir) || Files.exists(out)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry, since zin reads up to that entry's end.
                Files.copy(zin, out);
            }
        }
    }
}
