import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by maven-antrun-plugin (java PrepareAndroid.java BASEDIR FRAMEWORK_RES_APK).
 *
 * Maven puts no AAR on a class path, so this unpacks the classes of every AAR that
 * maven-dependency-plugin copied to target/aars into target/classes, gathers their resources,
 * and runs Debian's aapt over the app's and the libraries' resources: it writes the resource
 * apk that Robolectric loads (named in com/android/tools/test_config.properties) and the R
 * classes of the libraries. The app's own R.java is checked in and kept.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path frameworkRes = Path.of(args[1]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path libRes = target.resolve("library-res");
        Path rOut = target.resolve("generated-sources/r");
        deleteTree(libRes);
        deleteTree(rOut);
        Files.createDirectories(classes);
        Files.createDirectories(rOut);

        List<String> resDirs = new ArrayList<>();
        TreeSet<String> packages = new TreeSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unpackJar(in, classes);
                        }
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path out = libRes.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            if (n.endsWith(".xml")) {
                                Files.writeString(out, forAapt(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                            } else {
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (Files.isDirectory(libRes.resolve(name).resolve("res")) && manifest != null) {
                    resDirs.add(libRes.resolve(name).resolve("res").toString());
                    try (InputStream in = zip.getInputStream(manifest)) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
        }

        // API 29's framework-res (Debian's) has no "microphone" foreground service type; the
        // service keeps it in src/main/AndroidManifest.xml, and the copy that aapt reads drops it.
        Path manifest = target.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(manifest.getParent());
        Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml"))
            .replace("android:foregroundServiceType=\"microphone\"", ""));

        Path apk = target.resolve("zenbelor.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", frameworkRes.toString(),
            "-F", apk.toString(), "-J", rOut.toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        packages.remove("app.zenbelor");
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's R.java is the checked-in one; public.xml gives the apk the same ids.
        Files.deleteIfExists(rOut.resolve("app/zenbelor/R.java"));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n");
    }

    /** aapt v1 takes ids as items and has no android:lStar (API 31) in API 29's framework. */
    private static String forAapt(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
            .replaceAll("(?m)^.*android:lStar.*$\\n?", "");
    }

    private static void unpackJar(InputStream jar, Path into) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
            Path out = into.resolve(n).normalize();
            if (!out.startsWith(into)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
