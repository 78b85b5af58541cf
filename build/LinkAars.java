// Build step, run by maven-antrun-plugin: Maven puts no AAR on a class path, so this copies each
// AAR's classes into target/classes, links the app's resources with the AARs' resources through
// Debian's aapt (for Robolectric), and compiles the generated R classes.
// Arguments: the AAR paths (path-separated), the target folder.
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Every step runs inside main in a fixed order: unpack the AAR classes and resources, run aapt
 * once over all resource folders, then compile the R sources it wrote. javac needs the generated
 * sources, so it must come after aapt.
 */
public class LinkAars {
  // aapt v1 links against API 29, which lacks what folders qualified -v30 and up use.
  private static final Pattern NEW_API_FOLDER = Pattern.compile("-v([3-9]\\d|\\d{3,})(/|-)");
  /**
   * m.find() takes the first package="..." in the manifest text.
   */
  private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    // args[0] holds the AAR list and args[1] the target folder, such as "target".
    Path target = Path.of(args[1]);
    Path classes = target.resolve("classes");
    Path gen = Files.createDirectories(target.resolve("generated-r"));
    // -m with -J writes R.java under package folders in generated-r. -F writes the linked resource
    // package to target/resources.ap_. Each AAR adds its own -S pair after the app's res folder.
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
        "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
    List<String> packages = new ArrayList<>();
    // An empty argument or a doubled or trailing separator yields blank pieces, which are skipped.
    for (String aar : args[0].split(File.pathSeparator)) {
      if (aar.isBlank()) continue;
      // "/repo/foo-1.0.aar" gives target/aar-res/foo-1.0.aar/res, so each AAR's resources sit in a
      // folder named after its file.
      Path res = target.resolve("aar-res").resolve(Path.of(aar).getFileName().toString()).resolve("res");
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry entry : zip.stream().toList()) {
          String name = entry.getName();
          if (name.equals("classes.jar")) {
            unpackJar(zip.getInputStream(entry), classes);
          } else if (name.startsWith("res/") && !entry.isDirectory() && !NEW_API_FOLDER.matcher(name).find()) {
            byte[] bytes = zip.getInputStream(entry).readAllBytes();
            // The prefix also covers qualified folders such as res/values-zh.
            if (name.startsWith("res/values")) {
              // aapt v1 rejects <id name="x"/> in values files.
              bytes = new String(bytes, StandardCharsets.UTF_8).replace("<id ", "<item type=\"id\" ")
                  .replace("</id>", "</item>").getBytes(StandardCharsets.UTF_8);
            }
            // The entry name already starts with "res/", so resolving it beside res puts
            // "res/layout/a.xml" at .../foo-1.0.aar/res/layout/a.xml.
            Path out = res.resolveSibling(name);
            Files.createDirectories(out.getParent());
            Files.write(out, bytes);
          }
        }
        // The folder exists only if at least one resource file was written, so AARs with no usable
        // resources add no -S.
        if (Files.isDirectory(res)) aapt.addAll(List.of("-S", res.toString()));
        ZipEntry rTxt = zip.getEntry("R.txt");
        // An AAR with an empty R.txt, or none, adds no package. A size of -1, which means unknown,
        // also fails the test.
        if (rTxt != null && rTxt.getSize() > 0) {
          String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(),
              StandardCharsets.UTF_8);
          Matcher m = PACKAGE.matcher(manifest);
          if (m.find()) packages.add(m.group(1));
        }
      }
    }
    // The packages are joined with colons, such as "a.b:c.d", so aapt also writes an R class for
    // each AAR's package. With no packages the value is an empty string.
    aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
    // inheritIO sends aapt's output to the build log, and a nonzero exit fails the step.
    Process process = new ProcessBuilder(aapt).inheritIO().start();
    if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

    // The R classes go into the same classes folder as the unpacked AAR classes.
    List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
    try (Stream<Path> files = Files.walk(gen)) {
      files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
    }
    // Null streams make javac use the standard streams. A nonzero result means the compile failed.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
      throw new IllegalStateException("javac failed on the R classes");
    }
  }

  /**
   * Copies only .class entries from the AAR's classes.jar, skipping directories and any
   * module-info entry. REPLACE_EXISTING lets a later AAR overwrite a class of the same name from
   * an earlier one.
   */
  private static void unpackJar(InputStream jar, Path classes) throws Exception {
    try (ZipInputStream in = new ZipInputStream(jar)) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        if (entry.isDirectory() || !entry.getName().endsWith(".class") || entry.getName().contains("module-info")) continue;
        Path out = classes.resolve(entry.getName());
        Files.createDirectories(out.getParent());
        // Files.copy reads the ZipInputStream only up to the end of the current entry.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
