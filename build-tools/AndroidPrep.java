// Run by the build (exec-maven-plugin, phase generate-sources) with the JDK's
// single-file source launcher: `java build-tools/AndroidPrep.java --basedir=... --target=...`.
// JDK only, no dependencies. It does what the Android Gradle plugin would do for
// a JVM unit-test build with Robolectric:
//  1. unpacks classes.jar (and libs/*.jar) of every resolved AAR (lists written by
//     maven-dependency-plugin:build-classpath) into target/classes (app AARs) or
//     target/test-classes (test-only AARs), giving each META-INF/*.kotlin_module
//     a unique name so that Kotlin still finds every library's top-level functions;
//  2. unpacks each AAR's res/ and assets/, merges the AARs' manifests into the app's;
//  3. runs aapt2 (compile each res/ dir, then link): the resource package resources.ap_,
//     R.java of the app and R.txt; then writes each library package's R.java from the
//     AAR's own R.txt with the final ids (what the Android Gradle plugin does too);
//  4. writes com/android/tools/test_config.properties for Robolectric.
// It skips all of it when its inputs are unchanged since the last run.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class AndroidPrep {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (String a : args) { int i = a.indexOf('='); o.put(a.substring(2, i), a.substring(i + 1)); }
    Path base = Path.of(o.get("basedir")), target = Path.of(o.get("target"));
    String pkg = o.get("package"), aapt2 = o.get("aapt2"), framework = o.get("framework");
    Path work = target.resolve("android");
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path resRoot = work.resolve("aar-res"), assets = work.resolve("assets"), rJava = target.resolve("generated-sources/r");
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");

    List<Path> main = list(work.resolve("aars-main.txt"));
    Set<Path> mainSet = new HashSet<>(main);
    List<Path> all = new ArrayList<>(main);
    for (Path p : list(work.resolve("aars-all.txt"))) if (!mainSet.contains(p)) all.add(p);

    // nothing changed since the last run (AARs, res/, manifest, assets, this tool): skip
    String fp = fingerprint(all, main, base, o);
    Path stamp = work.resolve("fingerprint"), classesStamp = classes.resolve("META-INF/android-prep.fingerprint");
    if (Files.exists(cfg) && Files.isDirectory(rJava) && same(stamp, fp) && same(classesStamp, fp)) {
      System.out.println("[android-prep] up to date");
      return;
    }
    if (!Files.isRegularFile(Path.of(framework)) || !onPath(aapt2))
      throw new IllegalStateException("aapt2 or " + framework + " missing: apt-get install -y aapt android-framework-res");
    deleteTree(resRoot); deleteTree(assets); deleteTree(rJava);
    Files.createDirectories(assets); Files.createDirectories(rJava);
    // classes unpacked by the previous run go first (an AAR may have been dropped or updated)
    Path unpackedList = work.resolve("unpacked-files.txt");
    if (Files.exists(unpackedList)) for (String f : Files.readAllLines(unpackedList)) Files.deleteIfExists(Path.of(f));
    unpacked.clear();

    Document manifest = parse(Files.newInputStream(base.resolve("src/main/AndroidManifest.xml")));
    Map<String, Set<String>> librarySymbols = new TreeMap<>(); // package -> "type name" from the AARs' R.txt
    List<Path> resDirs = new ArrayList<>();
    int n = 0;
    for (Path aar : all) {
      Path out = mainSet.contains(aar) ? classes : testClasses;
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path res = resRoot.resolve(String.format("%03d-%s", n++, name));
      String libPkg = null;
      List<String> rTxt = List.of();
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String en = e.getName();
          if (e.isDirectory()) continue;
          if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { unjar(in, out, name); }
          } else if (en.startsWith("res/")) {
            copy(z, e, res.resolve(en));
          } else if (en.startsWith("assets/")) {
            copy(z, e, assets.resolve(en.substring(7)));
          } else if (en.equals("R.txt")) {
            try (InputStream in = z.getInputStream(e)) { rTxt = new String(in.readAllBytes()).lines().toList(); }
          } else if (en.equals("AndroidManifest.xml")) {
            try (InputStream in = z.getInputStream(e)) {
              Document lib = parse(in);
              libPkg = lib.getDocumentElement().getAttribute("package");
              merge(manifest, lib);
            }
          }
        }
      }
      if (libPkg != null && !libPkg.isEmpty() && !libPkg.equals(pkg)) {
        Set<String> syms = librarySymbols.computeIfAbsent(libPkg, k -> new TreeSet<>());
        for (String l : rTxt) { String[] f = l.split(" "); if (f.length >= 3) syms.add(f[1] + " " + f[2]); }
      }
      if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
    }
    // aapt2 (Debian's, from Android 10) links against Debian's framework-res.apk (API 29):
    // drop what that framework lacks (e.g. android:lStar of API 31, <queries>)
    Set<String> fwAttrs = frameworkAttrs(aapt2, framework, work);
    Path merged = work.resolve("AndroidManifest.xml");
    write(manifest, pkg, merged, fwAttrs);
    Path flat = work.resolve("flat");
    deleteTree(flat); Files.createDirectories(flat);
    List<Path> overlays = new ArrayList<>();
    for (Path r : resDirs) {
      filterRes(r, fwAttrs);
      overlays.add(compile(aapt2, r, flat.resolve(r.getParent().getFileName() + ".zip")));
    }
    Path appRes = base.resolve("src/main/res");
    if (Files.isDirectory(appRes)) overlays.add(compile(aapt2, appRes, flat.resolve("app.zip")));
    Path appAssets = base.resolve("src/main/assets");
    if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
    // every input is an overlay, later ones win: libraries first, the app's res/ last
    List<String> cmd = new ArrayList<>(List.of(aapt2, "link", "-o", work.resolve("resources.ap_").toString(),
        "-I", framework, "--manifest", merged.toString(), "--auto-add-overlay",
        "--java", rJava.toString(), "--output-text-symbols", work.resolve("R.txt").toString(),
        "-A", assets.toString()));
    // ids that code outside the generated R may hold keep their numbers
    Path stableIds = base.resolve("build-tools/stable-ids.txt");
    if (Files.exists(stableIds)) { cmd.add("--stable-ids"); cmd.add(stableIds.toString()); }
    for (Path z : overlays) { cmd.add("-R"); cmd.add(z.toString()); }
    run(cmd, work.resolve("aapt2-link-command.txt"));

    // R of each library package: only its own symbols (its R.txt), with the app's final ids.
    // (aapt2 --extra-packages would write every symbol into every package: 70 MB of Java here.)
    Map<String, String> finalIds = new HashMap<>();
    for (String l : Files.readAllLines(work.resolve("R.txt"))) {
      String[] f = l.split(" ", 4);
      if (f.length == 4) finalIds.put(f[1] + " " + f[2], f[0] + "|" + f[3]);
    }
    int missing = 0;
    for (var e : librarySymbols.entrySet()) missing += writeR(rJava, e.getKey(), e.getValue(), finalIds);

    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
    p.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", work.resolve("resources.ap_").toAbsolutePath().toString());
    p.setProperty("android_custom_package", pkg);
    try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by build-tools/AndroidPrep.java"); }
    Files.write(unpackedList, unpacked.stream().map(Path::toString).toList());
    Files.writeString(stamp, fp);
    Files.createDirectories(classesStamp.getParent());
    Files.writeString(classesStamp, fp);
    System.out.println("[android-prep] " + all.size() + " AARs (" + main.size() + " app), " + resDirs.size()
        + " res dirs, R for " + pkg + " + " + librarySymbols.size() + " library packages ("
        + missing + " library symbols dropped), " + cfg);
  }

  /** package p's R class with the given "type name" symbols; returns how many had no final id */
  static int writeR(Path rJava, String p, Set<String> syms, Map<String, String> finalIds) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    int missing = 0;
    for (String s : syms) {
      String v = finalIds.get(s);
      if (v == null) { missing++; continue; }
      String[] tn = s.split(" "), kv = v.split("\\|", 2);
      byType.computeIfAbsent(tn[0], k -> new StringBuilder())
          .append("    public static final ").append(kv[0]).append(" ").append(tn[1]).append(" = ")
          .append(kv[0].equals("int[]") ? kv[1].replace("{", "{ ").replace("}", " }") : kv[1]).append(";\n");
    }
    StringBuilder sb = new StringBuilder("package " + p + ";\n\n/** generated by build-tools/AndroidPrep.java */\npublic final class R {\n  private R() {}\n");
    for (var t : byType.entrySet())
      sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey())
          .append("() {}\n").append(t.getValue()).append("  }\n");
    sb.append("}\n");
    Path f = rJava.resolve(p.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb);
    return missing;
  }

  static String fingerprint(List<Path> aars, List<Path> main, Path base, Map<String, String> o) throws Exception {
    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
    List<Path> files = new ArrayList<>(aars);
    for (String d : List.of("src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "build-tools/AndroidPrep.java", "build-tools/stable-ids.txt")) {
      Path f = base.resolve(d);
      if (Files.exists(f)) try (var s = Files.walk(f)) { s.filter(Files::isRegularFile).sorted().forEach(files::add); }
    }
    for (Path f : files) md.update((f + "|" + Files.size(f) + "|" + Files.getLastModifiedTime(f).toMillis() + "\n").getBytes());
    md.update((main + "|" + new TreeMap<>(o)).getBytes());
    return java.util.HexFormat.of().formatHex(md.digest());
  }

  static boolean same(Path f, String fp) throws IOException {
    return Files.exists(f) && Files.readString(f).equals(fp);
  }

  static boolean onPath(String exe) {
    if (exe.contains("/")) return Files.isExecutable(Path.of(exe));
    for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
      if (Files.isExecutable(Path.of(d, exe))) return true;
    return false;
  }

  static Path compile(String aapt2, Path res, Path out) throws Exception {
    run(List.of(aapt2, "compile", "--dir", res.toString(), "-o", out.toString()), null);
    return out;
  }

  static void run(List<String> cmd, Path record) throws Exception {
    if (record != null) Files.writeString(record, String.join(" ", cmd) + "\n");
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String log = new String(pr.getInputStream().readAllBytes());
    int rc = pr.waitFor();
    if (rc != 0) { System.err.println(log); throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed (" + rc + "): " + String.join(" ", cmd)); }
  }

  // names of the public attributes of the framework we link against
  static Set<String> frameworkAttrs(String aapt2, String framework, Path work) throws Exception {
    Path cache = work.resolve("framework-attrs.txt");
    if (!Files.exists(cache)) {
      Process pr = new ProcessBuilder(aapt2, "dump", "resources", framework).redirectErrorStream(true).start();
      Set<String> s = new TreeSet<>();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
        for (String l; (l = r.readLine()) != null; ) {
          l = l.trim();
          if (l.startsWith("resource 0x0101") && l.endsWith(" PUBLIC") && l.contains(" attr/"))
            s.add(l.substring(l.indexOf(" attr/") + 6, l.length() - 7));
        }
      }
      if (pr.waitFor() != 0 || s.isEmpty()) throw new IllegalStateException("could not read attributes of " + framework);
      Files.write(cache, s);
    }
    return new HashSet<>(Files.readAllLines(cache));
  }

  // drop references to framework attributes that the old framework-res.apk lacks
  static void filterRes(Path res, Set<String> fw) throws Exception {
    List<Path> xmls;
    try (var s = Files.walk(res)) { xmls = s.filter(f -> f.toString().endsWith(".xml")).toList(); }
    for (Path f : xmls) {
      Document d;
      try (InputStream in = Files.newInputStream(f)) { d = parse(in); } catch (Exception e) { continue; }
      if (strip(d.getDocumentElement(), fw)) {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
      }
    }
  }

  static boolean strip(Element e, Set<String> fw) {
    boolean changed = false;
    NamedNodeMap at = e.getAttributes();
    for (int i = at.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) at.item(i);
      if (ANDROID_NS.equals(a.getNamespaceURI()) && !fw.contains(a.getLocalName())) { e.removeAttributeNode(a); changed = true; }
    }
    for (Element c : elements(e)) {
      String n = c.getAttribute("name");
      if ((c.getTagName().equals("attr") || c.getTagName().equals("item")) && n.startsWith("android:")
          && !fw.contains(n.substring(8))) { e.removeChild(c); changed = true; continue; }
      if (c.getTagName().equals("queries") || c.getTagName().equals("property")) { e.removeChild(c); changed = true; continue; }
      changed |= strip(c, fw);
    }
    return changed;
  }

  static List<Path> list(Path f) throws IOException {
    List<Path> l = new ArrayList<>();
    if (!Files.exists(f)) return l;
    for (String s : Files.readString(f).trim().split(File.pathSeparator)) if (!s.isBlank()) l.add(Path.of(s.trim()));
    return l;
  }

  static final Set<Path> unpacked = new LinkedHashSet<>();

  static void unjar(InputStream in, Path out, String owner) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String en = e.getName();
      if (e.isDirectory() || en.equals("META-INF/MANIFEST.MF")) continue;
      if (en.startsWith("META-INF/") && en.endsWith(".kotlin_module"))
        en = "META-INF/" + owner + "_" + en.substring(9); // same file name in two AARs: keep both
      Path t = out.resolve(en).normalize();
      if (!t.startsWith(out)) continue;
      Files.createDirectories(t.getParent());
      Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      unpacked.add(t);
    }
  }

  static void copy(ZipFile z, ZipEntry e, Path t) throws IOException {
    Files.createDirectories(t.getParent());
    try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (var s = Files.walk(from)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(t);
        else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var s = Files.walk(p)) {
      List<Path> l = s.sorted(Comparator.reverseOrder()).toList();
      for (Path f : l) Files.delete(f);
    }
  }

  static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(in);
  }

  // A small manifest merger: library elements are added unless the app (or an
  // earlier library) has one of the same tag and android:name; elements with the
  // same key are merged child by child (e.g. androidx.startup's
  // InitializationProvider, which several libraries declare with their meta-data).
  static void merge(Document app, Document lib) {
    Element am = app.getDocumentElement(), lm = lib.getDocumentElement();
    Element aApp = first(am, "application");
    for (Element c : elements(lm)) {
      switch (c.getTagName()) {
        case "uses-sdk" -> {}
        case "application" -> {
          if (aApp == null) { aApp = app.createElement("application"); am.appendChild(aApp); }
          for (Element x : elements(c)) mergeInto(aApp, x);
        }
        default -> mergeInto(am, c);
      }
    }
  }

  static void mergeInto(Element parent, Element x) {
    if ("remove".equals(x.getAttributeNS(TOOLS_NS, "node"))) return;
    String key = x.getTagName() + "|" + x.getAttributeNS(ANDROID_NS, "name");
    for (Element e : elements(parent)) {
      if ((e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name")).equals(key)
          && !x.getAttributeNS(ANDROID_NS, "name").isEmpty()) {
        for (Element y : elements(x)) mergeInto(e, y);
        return;
      }
    }
    parent.appendChild(parent.getOwnerDocument().importNode(x, true));
  }

  static void write(Document d, String pkg, Path f, Set<String> fw) throws Exception {
    Element root = d.getDocumentElement();
    if (root.getAttribute("package").isEmpty()) root.setAttribute("package", pkg);
    fix(root, pkg);
    strip(root, fw);
    trim(root);
    Files.createDirectories(f.getParent());
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(d), new StreamResult(f.toFile()));
  }

  // ${applicationId} placeholders; drop tools:* attributes (aapt does not need them)
  static void fix(Element e, String pkg) {
    NamedNodeMap at = e.getAttributes();
    for (int i = at.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) at.item(i);
      if (TOOLS_NS.equals(a.getNamespaceURI())) { e.removeAttributeNode(a); continue; }
      if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", pkg));
    }
    for (Element c : elements(e)) fix(c, pkg);
  }

  // whitespace-only text would be indented again by the Transformer
  static void trim(Node n) {
    for (Node c = n.getFirstChild(); c != null; ) {
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank()) n.removeChild(c); else trim(c);
      c = next;
    }
  }

  static Element first(Element e, String tag) {
    for (Element c : elements(e)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  static List<Element> elements(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element x) l.add(x);
    return l;
  }
}
