// Build step (run as `java Aapt.java <manifest> <app res> <libs res root> <gen dir> <resources.ap_> <assets>`):
// runs Debian's aapt 1 over the app's res and each AAR's res (laid out by AarExtract.java),
// making R.java for the app and for every library package with resources, and the resource
// apk that Robolectric loads. aapt 1 knows API 29's attributes only, so android:lStar (API 31)
// is put back into R.styleable.ColorStateListItem afterwards, as androidx.core expects.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class Aapt {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String LSTAR = "0x01010647";

    public static void main(String[] args) throws Exception {
        Path manifest = Paths.get(args[0]), appRes = Paths.get(args[1]), libs = Paths.get(args[2]);
        Path gen = Paths.get(args[3]), ap = Paths.get(args[4]), assets = Paths.get(args[5]);
        Files.createDirectories(gen);
        Files.createDirectories(ap.getParent());
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(), "-F", ap.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        Set<String> packages = new TreeSet<>();
        List<Path> libDirs;
        try (Stream<Path> s = Files.list(libs)) { libDirs = s.sorted().collect(Collectors.toList()); }
        for (Path lib : libDirs) {
            Path rtxt = lib.resolve("R.txt"), res = lib.resolve("res");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            String pkg = packageOf(lib.resolve("AndroidManifest.xml"));
            if (pkg != null) packages.add(pkg);
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        packages.remove(packageOf(manifest));
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) addLStar(r);
        }
    }

    static String packageOf(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Puts android:lStar into R.styleable.ColorStateListItem (kept sorted) and shifts the indexes after it. */
    static void addLStar(Path r) throws IOException {
        String src = Files.readString(r, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("(public static final int\\[\\] ColorStateListItem\\s*=\\s*\\{)([^}]*)(\\};)").matcher(src);
        if (!m.find() || m.group(2).contains(LSTAR)) return;
        List<String> ids = new ArrayList<>();
        for (String id : m.group(2).split(",")) if (!id.isBlank()) ids.add(id.trim());
        int at = 0;
        while (at < ids.size() && Long.decode(ids.get(at)) < Long.decode(LSTAR)) at++;
        ids.add(at, LSTAR);
        StringBuilder out = new StringBuilder(src.substring(0, m.start()));
        out.append(m.group(1)).append(String.join(", ", ids)).append(m.group(3));
        String rest = src.substring(m.end());
        Matcher idx = Pattern.compile("public static final int ColorStateListItem_(\\w+)\\s*=\\s*(\\d+);").matcher(rest);
        StringBuffer sb = new StringBuffer();
        while (idx.find()) {
            int i = Integer.parseInt(idx.group(2));
            idx.appendReplacement(sb, "public static final int ColorStateListItem_" + idx.group(1) + "=" + (i >= at ? i + 1 : i) + ";");
        }
        idx.appendTail(sb);
        out.append(sb);
        String result = out.toString().replaceFirst("public static final int ColorStateListItem_",
                "public static final int ColorStateListItem_android_lStar = " + at + ";\n        public static final int ColorStateListItem_");
        Files.writeString(r, result, StandardCharsets.UTF_8);
    }
}
