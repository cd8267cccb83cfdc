/*
 * Builds the Android resources the JVM tests need, in one pass driven by main. It reads the AAR
 * lists from the target directory, unpacks each AAR, and rewrites its resource XML. A stamp file
 * holding both lists skips that work when neither list has changed. It then builds the extra
 * framework apk and runs aapt over the app and library resources, producing resources.ap_ and
 * R.txt. From that R.txt it writes an R.java for each library package, and last the properties
 * file that Robolectric reads.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Android part of the Maven build, run with the JDK alone (java tools/AndroidBuild.java):
 * unpacks the AARs that maven-dependency-plugin listed (classes onto the class paths, res/ into
 * copies that Debian's aapt v1 can read), links the resources with aapt against framework-res.apk,
 * writes one R class per library package, and the config that points Robolectric at the result.
 *
 * Arguments: target directory, android-all jar, framework-res.apk.
 */
public class AndroidBuild {
    /**
     * Namespace URIs for parsing resource XML by namespace and for adding attributes with
     * setAttributeNS.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final String AUTO_NS = "http://schemas.android.com/apk/res-auto";
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    /** The app's own R classes are committed source; aapt's copies of them are not compiled. */
    static final Set<String> OWN_PACKAGES = Set.of("app.galvatro", "app.galvatro.core");

    /**
     * One per main AAR: the package read from its manifest, and where its res directory and R.txt
     * were unpacked. Either may be missing on disk.
     */
    record Aar(String pkg, Path res, Path rTxt) {}

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        Path androidAll = Path.of(args[1]);
        Path frameworkRes = Path.of(args[2]);
        // The target directory's parent is the project root that holds src/main.
        Path project = target.getParent();

        List<String> main = readList(target.resolve("aars-main.txt"));
        List<String> test = readList(target.resolve("aars-test.txt"));
        Path unpacked = target.resolve("aar");
        Path stamp = unpacked.resolve("stamp");
        // The key joins both lists in order, so any change to either list, even a new order, makes
        // the stamp stale and forces a full unpack.
        String key = String.join(File.pathSeparator, main) + "\n" + String.join(File.pathSeparator, test);
        List<Aar> aars = new ArrayList<>();
        // The manifests are read even when fresh, because the aars list is rebuilt on every run
        // from the directories left by the last unpack.
        boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(key);
        for (int i = 0; i < main.size(); i++) {
            // The index prefix keeps two AARs with the same file name in separate directories.
            Path dir = unpacked.resolve(i + "-" + Path.of(main.get(i)).getFileName());
            if (!fresh) unpack(Path.of(main.get(i)), dir, target.resolve("classes"));
            Path manifest = dir.resolve("AndroidManifest.xml");
            // Only the first package attribute counts; a manifest without one stops the build.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (!m.find()) throw new IllegalStateException("no package in " + manifest);
            aars.add(new Aar(m.group(1), dir.resolve("res"), dir.resolve("R.txt")));
        }
        if (!fresh) {
            for (String t : test) {
                // Test AARs also on the main list were already unpacked. The others go to
                // test-classes, and their resources are neither rewritten nor linked.
                if (main.contains(t)) continue;
                Path dir = unpacked.resolve("test-" + Path.of(t).getFileName());
                unpack(Path.of(t), dir, target.resolve("test-classes"));
            }
            for (Aar a : aars) if (Files.isDirectory(a.res())) rewriteResources(a.res());
            // The stamp is written last, so a run that fails part way is not fresh next time and
            // unpacks again.
            Files.writeString(stamp, key);
        }

        // Runs on every build, fresh or not, because it scans the rewritten res directories of the
        // main AARs.
        Path extraApk = frameworkExtras(aars, androidAll, target);
        Path apk = target.resolve("resources.ap_");
        Path rTxt = target.resolve("R.txt");
        Path gen = target.resolve("aapt-gen");
        Files.createDirectories(gen);
        // -f overwrites the outputs, -m writes R.java into package directories under -J, and
        // --auto-add-overlay lets later -S directories add resources, not just override them. aapt
        // gives the first match across -S directories precedence, so the app's own res wins over
        // every library.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", frameworkRes.toString(), "-I", extraApk.toString(),
            "-S", project.resolve("src/main/res").toString()));
        for (Aar a : aars) if (Files.isDirectory(a.res())) { cmd.add("-S"); cmd.add(a.res().toString()); }
        // --output-text-symbols writes R.txt into target, the file writeLibraryRClasses then reads
        // as the source of ids.
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", target.toString()));
        run(cmd);

        writeLibraryRClasses(aars, rTxt, target.resolve("generated-sources/r"));

        // Placed under test-classes, the file is on the test class path at the path Robolectric
        // loads its config from.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=app.galvatro\n");
    }

    static List<String> readList(Path p) throws IOException {
        String s = Files.readString(p).trim();
        List<String> out = new ArrayList<>();
        // Splits on the platform path separator. A blank file gives an empty list rather than one
        // empty entry.
        if (!s.isEmpty()) for (String e : s.split(File.pathSeparator)) out.add(e);
        return out;
    }

    /** classes.jar and libs/*.jar go into classes; the rest of the AAR into dir. */
    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        Files.createDirectories(dir);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Each nested jar is read fully into memory and unpacked into the shared classes
                // directory.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    extractJar(zip.readAllBytes(), classes);
                } else {
                    Path out = dir.resolve(name).normalize();
                    // Entries whose normalized path falls outside dir are skipped.
                    if (!out.startsWith(dir)) continue;
                    Files.createDirectories(out.getParent());
                    // Copying from the ZipInputStream takes only the current entry's bytes,
                    // because reads stop at the entry's end.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void extractJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Only signature files and the manifest directly under META-INF are skipped; other
                // META-INF files are copied. A later jar overwrites files of the same name from an
                // earlier one.
                if (e.isDirectory() || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|MF)")) continue;
                Path out = classes.resolve(name).normalize();
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The rewrites that let aapt v1 read resources written for aapt2 (see BUILD-NOTES.md). */
    static void rewriteResources(Path res) throws Exception {
        // Macros are gathered across every file of the AAR, so a reference in one file can resolve
        // to a definition in another. A later definition of a name replaces an earlier one.
        Map<String, String> macros = new LinkedHashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String x = Files.readString(f);
            Matcher m = macro.matcher(x);
            if (!m.find()) continue;
            // The find above moved the matcher on, so reset starts it from the beginning again to
            // collect every definition.
            m.reset();
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            Files.writeString(f, macro.matcher(x).replaceAll(""));
        }
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            String x = Files.readString(f), orig = x;
            // Up to five passes resolve macros defined in terms of other macros. For example, if a
            // is @macro/b and b is x, the first pass turns @macro/a into @macro/b and the second
            // into x. Unknown names stay as they are, so the pass limit also stops the loop.
            for (int pass = 0; pass < 5 && x.contains("@macro/"); pass++) {
                x = macroRef.matcher(x).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            // values directories are any whose name starts with values, such as values or
            // values-v21.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // In values files: id tags become id items, the format is dropped from attrs in
                // the android namespace, and percent dimens become fraction items. For example, a
                // dimen of 50% becomes an item of type dimen with format fraction and the same 50%
                // value.
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // In other files, each @id reference becomes @+id, so aapt declares the id even if
                // no values file does.
                x = x.replaceAll("\"@id/", "\"@+id/");
            }
            if (!x.equals(orig)) Files.writeString(f, x);
            // extractInline parses the file from disk, so it must run after the rewritten text has
            // been saved.
            if (!values && x.contains(AAPT_NS)) extractInline(f);
        }
    }

    /** Moves each inline aapt:attr block into a file of its own beside f and references it. */
    static void extractInline(Path f) throws Exception {
        // Namespace awareness lets getElementsByTagNameNS match aapt:attr by its URI rather than
        // by its prefix.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f.toFile());
        NodeList inline = doc.getElementsByTagNameNS(AAPT_NS, "attr");
        if (inline.getLength() == 0) return;
        String base = f.getFileName().toString().replace(".xml", "");
        // The resource type is the directory name before its first dash, so drawable-v24 gives
        // drawable and the reference reads @drawable/name.
        String type = f.getParent().getFileName().toString().split("-")[0];
        int n = 0;
        // The NodeList is live: removing each attr from the tree shrinks it, so the loop keeps
        // taking item 0 until none are left.
        while (inline.getLength() > 0) {
            Element attr = (Element) inline.item(0);
            Element parent = (Element) attr.getParentNode();
            Element child = null;
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element e) { child = e; break; }
            }
            // For ic.xml, the blocks become ic__inline0.xml, ic__inline1.xml and so on. Nested
            // blocks take their part file as the base, as in ic__inline0__inline0.xml.
            String name = base + "__inline" + n++;
            Document part = dbf.newDocumentBuilder().newDocument();
            Element root = (Element) part.importNode(child, true);
            // The extracted root no longer sits inside the original document, so it declares the
            // android and app prefixes itself.
            root.setAttributeNS(XMLNS_NS, "xmlns:android", ANDROID_NS);
            root.setAttributeNS(XMLNS_NS, "xmlns:app", AUTO_NS);
            part.appendChild(root);
            Path partFile = f.resolveSibling(name + ".xml");
            write(part, partFile);
            String attrName = attr.getAttribute("name");
            // A name such as android:drawable keeps the android namespace. A bare name is given
            // the app prefix in the res-auto namespace, and any other prefixed name keeps its
            // prefix but goes into res-auto.
            parent.setAttributeNS(attrName.startsWith("android:") ? ANDROID_NS : AUTO_NS,
                attrName.contains(":") ? attrName : "app:" + attrName, "@" + type + "/" + name);
            parent.removeChild(attr);
            // Recursion extracts any aapt:attr blocks nested inside the block just moved out.
            extractInline(partFile);
        }
        // The original file is rewritten only once every inline block has been replaced by a
        // reference.
        write(doc, f);
    }

    static void write(Document doc, Path f) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        Files.writeString(f, w.toString());
    }

    /**
     * framework-res.apk is API 29; the libraries name a few newer framework symbols. A tiny apk in
     * package android declares just those, with their real ids from android-all.
     */
    static Path frameworkExtras(List<Aar> aars, Path androidAll, Path target) throws Exception {
        // Sorted sets keep the generated files in a stable order and list each name once.
        Set<String> attrs = new TreeSet<>(), colors = new TreeSet<>();
        // Among attributes only lStar is collected; among colors, every android system_ color
        // reference.
        Pattern attr = Pattern.compile("android:(?:attr/)?(lStar)\\b");
        Pattern color = Pattern.compile("@android:color/(system_[a-z0-9_]+)");
        for (Aar a : aars) {
            if (!Files.isDirectory(a.res())) continue;
            try (Stream<Path> s = Files.walk(a.res())) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                    String x = Files.readString(f);
                    for (Matcher m = attr.matcher(x); m.find(); ) attrs.add(m.group(1));
                    for (Matcher m = color.matcher(x); m.find(); ) colors.add(m.group(1));
                }
            }
        }
        Path dir = target.resolve("android-extra");
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder values = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder("<resources>\n");
        // A null parent makes the loader read classes only from the android-all jar. The ids come
        // from the static fields of android.R's attr and color classes.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> rAttr = Class.forName("android.R$attr", true, cl);
            Class<?> rColor = Class.forName("android.R$color", true, cl);
            for (String a : attrs) {
                // values.xml declares each name, and public.xml pins it to the id read from
                // android-all, written as eight hex digits. Every color gets the same fixed value.
                values.append("  <attr name=\"").append(a).append("\" format=\"float\"/>\n");
                pub.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", a, rAttr.getField(a).getInt(null)));
            }
            for (String c : colors) {
                values.append("  <color name=\"").append(c).append("\">#ff000000</color>\n");
                pub.append(String.format("  <public type=\"color\" name=\"%s\" id=\"0x%08x\"/>%n", c, rColor.getField(c).getInt(null)));
            }
        }
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        Path apk = target.resolve("android-extra.apk");
        // -x asks aapt for non-application resource ids, to match the package android that the
        // manifest declares.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** One R per library package: the names from that AAR's R.txt, the ids from the app's R.txt. */
    static void writeLibraryRClasses(List<Aar> aars, Path appRTxt, Path out) throws IOException {
        Map<String, String> ids = new LinkedHashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            // An R.txt line has four space-separated parts: kind, resource type, name and value.
            // The limit of 4 keeps an int[] value that contains spaces whole in p[3], and the map
            // keys each line by type and name.
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], line);
        }
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Aar a : aars) {
            // The app's own packages and AARs without an R.txt are skipped. AARs that share a
            // package merge into one name set and one R class.
            if (OWN_PACKAGES.contains(a.pkg()) || !Files.exists(a.rTxt())) continue;
            Set<String> names = byPackage.computeIfAbsent(a.pkg(), k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(a.rTxt())) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) names.add(p[1] + " " + p[2]);
            }
        }
        for (var e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String name : e.getValue()) {
                String line = ids.get(name);
                // Names absent from the app's R.txt are left out of the library's R.
                if (line == null) continue;
                String[] p = line.split(" ", 4);
                // Styleable arrays keep their brace list as the initialiser text; every other
                // entry becomes an int constant.
                String field = p[0].equals("int[]")
                    ? "    public static final int[] " + p[2] + " = " + p[3] + ";\n"
                    : "    public static final int " + p[2] + " = " + p[3] + ";\n";
                types.computeIfAbsent(p[1], k -> new StringBuilder()).append(field);
            }
            // Nested classes are ordered by resource type through the TreeMap, each holding its
            // fields in name order.
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : types.entrySet()) {
                java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            Path file = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // Errors are merged into standard output, which is read to the end before waitFor so a
        // full pipe cannot stall the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output;
        try (InputStream in = p.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int rc = p.waitFor();
        // The warnings about framework ids past API 29 are expected with the second -I.
        for (String line : output.split("\n")) {
            // Lines matching these warnings are dropped; every other non-blank line is echoed.
            if (!line.isBlank() && !line.matches(".*(entry count inconsistent|ResourceType W|Package not found for resource|is larger than entry count).*")) System.out.println(line);
        }
        // The output is printed before a non-zero exit code stops the build.
        if (rc != 0) throw new IllegalStateException(cmd.get(0) + " failed with exit code " + rc);
    }
}
