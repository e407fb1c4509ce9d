import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android build steps Maven has no plugin for, run from pom.xml (generate-sources):
 * builds the native engine stand-in with gcc, unpacks the AARs copied by maven-dependency-plugin
 * (classes into target/classes or target/test-classes, resources fixed for aapt v1), merges the
 * libraries' manifest entries, packs the resources with aapt, checks R.java's ids against aapt's
 * and writes Robolectric's test_config.properties.
 * Usage: java tools/AndroidBuild.java <project dir> <java home>
 */
public class AndroidBuild {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final String APP_PACKAGE = "com.welnoro.drumssampler";
    static final int LSTAR = 0x01010647;
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        buildNative(Paths.get(args[1]));
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<Path> libRes = new ArrayList<>();
        List<Path> libManifests = new ArrayList<>();
        List<String> libPackages = new ArrayList<>();
        Set<String> lStarStyleables = new TreeSet<>();
        for (String aar : names(target.resolve("aar/all"))) {
            boolean main = mainAars.contains(aar);
            Path dir = unpack(target.resolve("aar/all").resolve(aar), target.resolve("aar/x").resolve(aar));
            Path classes = target.resolve(main ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
            for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes);
            if (!main) continue;
            libManifests.add(dir.resolve("AndroidManifest.xml"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && countFiles(res) > 0) {
                libRes.add(fixResources(res, target.resolve("aar/res").resolve(aar)));
                libPackages.add(parse(dir.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package"));
                Path rTxt = dir.resolve("R.txt");
                if (Files.exists(rTxt)) for (String line : Files.readAllLines(rTxt)) {
                    Matcher m = Pattern.compile("int styleable (\\w+)_android_lStar ").matcher(line);
                    if (m.find()) lStarStyleables.add(m.group(1));
                }
            }
        }
        Path manifest = mergeManifest(base.resolve("src/main/AndroidManifest.xml"), libManifests);
        Path gen = target.resolve("generated-sources/r"), symbols = target.resolve("rtxt");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", apk.toString(), "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("--custom-package", libPackages.get(0), "--extra-packages",
            String.join(":", libPackages.subList(1, libPackages.size()))));
        run(cmd);
        for (String pkg : libPackages) addLStar(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), lStarStyleables);
        checkAppIds(symbols.resolve("R.txt"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
            + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    static void buildNative(Path javaHome) throws Exception {
        Path src = base.resolve("stubs/native/drumssampler.c"), lib = target.resolve("native/libdrumssampler.so");
        if (Files.exists(lib) && Files.getLastModifiedTime(lib).compareTo(Files.getLastModifiedTime(src)) > 0) return;
        Files.createDirectories(lib.getParent());
        run(List.of("gcc", "-shared", "-fPIC", "-O2", "-Wall", "-I" + javaHome.resolve("include"),
            "-I" + javaHome.resolve("include/linux"), "-o", lib.toString(), src.toString(), "-lm", "-lpthread"));
    }

    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) { return s.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new)); }
    }

    static long countFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).count(); }
    }

    static Path unpack(Path aar, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) unzip(aar, dir);
        return dir;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 rejects {@code <id name=.../>} and android:lStar (unknown to API 29). */
    static Path fixResources(Path res, Path out) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path o = out.resolve(res.relativize(p).toString());
                Files.createDirectories(o.getParent());
                if (p.toString().endsWith(".xml")) {
                    String x = Files.readString(p)
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                    Files.writeString(o, x);
                } else Files.copy(p, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return out;
    }

    static Document parse(Path xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(xml.toFile());
    }

    /** Adds the libraries' application entries (providers, receivers, services...) to the app manifest. */
    static Path mergeManifest(Path appManifest, List<Path> libs) throws Exception {
        Document doc = parse(appManifest);
        Element app = (Element) doc.getElementsByTagName("application").item(0);
        for (Path lib : libs) {
            NodeList apps = parse(lib).getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) doc.importNode(n, true);
                stripTools(e);
                Element same = find(app, e);
                if (same == null) app.appendChild(e);
                else for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element && find(same, (Element) c) == null) same.appendChild(c.cloneNode(true));
            }
        }
        Path out = target.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(out.getParent());
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        Files.writeString(out, w.toString().replace("${applicationId}", APP_PACKAGE));
        return out;
    }

    static Element find(Element parent, Element e) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(e.getNodeName())
                && ((Element) n).getAttributeNS(ANDROID_NS, "name").equals(e.getAttributeNS(ANDROID_NS, "name"))) return (Element) n;
        return null;
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--)
            if (TOOLS_NS.equals(attrs.item(i).getNamespaceURI())) e.removeAttributeNode((Attr) attrs.item(i));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) stripTools((Element) n);
    }

    /** Puts android:lStar back into the styleables whose library R.txt has it (ids sorted, so later indices shift). */
    static void addLStar(Path rJava, Set<String> styleables) throws IOException {
        String src = Files.readString(rJava);
        for (String name : styleables) {
            Matcher m = Pattern.compile("(int\\[\\] " + name + " = \\{)([^}]*)(\\})").matcher(src);
            if (!m.find()) continue;
            List<Integer> ids = new ArrayList<>();
            for (String v : m.group(2).split(",")) if (!v.isBlank()) ids.add(Integer.parseUnsignedInt(v.trim().substring(2), 16));
            int pos = 0;
            while (pos < ids.size() && Integer.compareUnsigned(ids.get(pos), LSTAR) < 0) pos++;
            ids.add(pos, LSTAR);
            String array = ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
            src = src.substring(0, m.start(2)) + " " + array + " " + src.substring(m.end(2));
            Matcher f = Pattern.compile("(int " + name + "_\\w+ = )(\\d+);").matcher(src);
            StringBuilder sb = new StringBuilder();
            final int at = pos;
            while (f.find()) {
                int index = Integer.parseInt(f.group(2));
                f.appendReplacement(sb, f.group(1) + (index >= at ? index + 1 : index) + ";");
            }
            f.appendTail(sb);
            src = sb.toString().replace("int[] " + name + " = {",
                "int " + name + "_android_lStar = " + at + ";\n        public static final int[] " + name + " = {");
        }
        Files.writeString(rJava, src);
    }

    /** Fails the build when aapt gave one of the app's resources another id than R.java holds. */
    static void checkAppIds(Path rTxt) throws IOException {
        Map<String, String> assigned = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ");
            if (p.length == 4 && p[0].equals("int")) assigned.put(p[1] + "." + p[2], p[3].toLowerCase());
        }
        String rJava = Files.readString(base.resolve("src/main/java/com/welnoro/drumssampler/R.java"));
        Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(rJava);
        List<String> wrong = new ArrayList<>();
        while (type.find()) {
            Matcher f = Pattern.compile("int (\\w+) = (0x\\w+);").matcher(type.group(2));
            while (f.find()) {
                String key = type.group(1) + "." + f.group(1), want = f.group(2).toLowerCase();
                if (!want.equals(assigned.get(key))) wrong.add(key + ": R.java " + want + ", aapt " + assigned.get(key));
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("resource ids differ from R.java: " + wrong);
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
