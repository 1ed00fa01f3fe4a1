/*
 * Build-time helper, run by maven-antrun-plugin in generate-sources (see pom.xml).
 * Maven resolves AARs but never puts them on a class path, so this:
 *  1. jetifies the AARs still written against the old support library (to androidx),
 *  2. extracts each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 *     target/test-classes),
 *  3. rewrites the aapt2-era syntax in AAR resources that Debian's aapt (v1) rejects,
 *  4. links the app's and the AARs' resources with aapt, generating R for the app and for every
 *     library package, and the resource apk that Robolectric loads.
 * Arguments: project base dir, build dir, framework-res.apk.
 */

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All work runs from main through static helpers that keep no state between calls, so what a run
 * does depends only on the directories already on disk.
 */
public class AarResources
{
    /** AARs written against the old support library. */
    private static final Set<String> TO_JETIFY = Set.of("core-0.9.6.0.aar", "library-1.4.2.aar");

    /**
     * Collects the -S directories and library packages of the main AARs over the loop, then runs
     * aapt once with them at the end.
     */
    public static void main(String[] args) throws Exception
    {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];

        Path unpacked = target.resolve("aar-unpacked");
        List<String> resArgs = new ArrayList<>();
        // Insertion order is kept and a package named by two AARs is listed once, so
        // --extra-packages has no repeats.
        Set<String> packages = new LinkedHashSet<>();

        // list returns names sorted, so AARs are handled, and their -S directories passed, in the
        // same name order on every run.
        Set<String> mainAars = list(target.resolve("aars/main"));
        // The loop walks the aars/test listing. An AAR also present in aars/main counts as main
        // and is read from there; all others are test-only.
        for (String aar : list(target.resolve("aars/test")))
        {
            boolean isMain = mainAars.contains(aar);
            Path aarFile = target.resolve(isMain ? "aars/main" : "aars/test").resolve(aar);
            // The unpack directory is the file name without .aar, e.g. library-1.4.2.aar gives
            // aar-unpacked/library-1.4.2. Its existence marks the AAR as done, so jetifying, class
            // extraction and rewriting are skipped on later runs, while the resource and package
            // collection below still runs every time.
            Path dir = unpacked.resolve(aar.replaceAll("\\.aar$", ""));
            if (!Files.isDirectory(dir))
            {
                if (TO_JETIFY.contains(aar))
                {
                    // The jetified copy is written beside the unpack directories and is read in
                    // place of the original AAR.
                    aarFile = jetify(aarFile, unpacked.resolve("jetified-" + aar));
                }
                // The whole AAR is unpacked with no entry filter; unzip closes the stream.
                unzip(Files.newInputStream(aarFile), dir, false);
                Path classesOut = target.resolve(isMain ? "classes" : "test-classes");
                List<Path> jars = new ArrayList<>();
                // classes.jar is listed unconditionally; the existence check in the loop below
                // skips it when the AAR has none.
                jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                {
                    try (Stream<Path> libs = Files.list(dir.resolve("libs")))
                    {
                        libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars)
                {
                    if (Files.exists(jar))
                    {
                        // The classes of every jar are merged into one tree, and an entry name
                        // seen again overwrites the earlier file.
                        unzip(Files.newInputStream(jar), classesOut, true);
                    }
                }
                if (Files.isDirectory(dir.resolve("res")))
                {
                    rewriteResources(dir.resolve("res"));
                }
            }
            // Test-only AARs contribute classes but no resources and no R package.
            if (!isMain)
            {
                continue;
            }
            Path res = dir.resolve("res");
            // A missing or empty res directory is left out of the aapt arguments.
            if (Files.isDirectory(res) && !list(res).isEmpty())
            {
                resArgs.add("-S");
                resArgs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // A library gets its own R only when its R.txt exists and is non-empty. The package is
            // the first package="..." in its manifest; a manifest without one adds nothing.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0)
            {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find())
                {
                    packages.add(m.group(1));
                }
            }
        }

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        // -m makes package subdirectories under the -J output, -I puts the framework resources on
        // the include path, and --auto-add-overlay lets the extra -S directories add resources
        // that the app's own res does not define.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        command.addAll(resArgs);
        // Packages are joined with ':', e.g. {a.b, c.d} gives "a.b:c.d", and aapt writes an R for
        // each of them in addition to the manifest's package. resources.ap_ receives the packaged
        // resources.
        command.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", rOut.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log. A nonzero exit throws, which fails the
        // build step.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0)
        {
            throw new IllegalStateException("aapt failed");
        }
    }

    /**
     * A missing directory yields an empty set instead of an exception. For example, with no
     * aars/main directory every AAR is treated as test-only.
     */
    private static Set<String> list(Path dir) throws IOException
    {
        if (!Files.isDirectory(dir))
        {
            return Collections.emptySet();
        }
        Set<String> names = new java.util.TreeSet<>();
        try (Stream<Path> files = Files.list(dir))
        {
            files.forEach(p -> names.add(p.getFileName().toString()));
        }
        return names;
    }

    private static Path jetify(Path in, Path out)
    {
        // Uses jetifier's default mapping config. The output path is returned so the caller reads
        // the rewritten AAR instead of the input.
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(Set.of(new FileMapping(in.toFile(), out.toFile())), true, false);
        return out;
    }

    /**
     * With classesOnly, META-INF entries and module-info.class are skipped, so jar manifests,
     * signatures and module descriptors from several jars do not pile up in the shared classes
     * directory.
     */
    private static void unzip(InputStream in, Path dir, boolean classesOnly) throws IOException
    {
        try (ZipInputStream zip = new ZipInputStream(in))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                String name = entry.getName();
                if (entry.isDirectory() || (classesOnly
                        && (name.startsWith("META-INF/") || name.endsWith("module-info.class"))))
                {
                    continue;
                }
                // Entries whose normalized path leaves dir are dropped. For example, "../x.class"
                // against target/classes normalizes to target/x.class and is skipped.
                Path out = dir.resolve(name).normalize();
                if (!out.startsWith(dir))
                {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry's bytes from the ZipInputStream.
                // REPLACE_EXISTING lets reruns and repeated names overwrite.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the aapt2-era syntax that aapt v1 rejects. */
    private static void rewriteResources(Path res) throws IOException
    {
        try (Stream<Path> files = Files.walk(res))
        {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator)
            {
                // The folder is the parent directory's name, so qualified folders such as
                // values-v21 or layout-land match the prefixes too.
                String folder = file.getParent().getFileName().toString();
                String text = Files.readString(file, StandardCharsets.UTF_8);
                String rewritten = text;
                if (folder.startsWith("values"))
                {
                    // For example, <attr name="android:textColor" format="color"/> becomes <attr
                    // name="android:textColor"/>, and <id name="x"></id> becomes <item type="id"
                    // name="x"></item>.
                    rewritten = rewritten.replaceAll("<id name=", "<item type=\"id\" name=")
                            .replaceAll("</id>", "</item>")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                }
                else if (folder.startsWith("layout"))
                {
                    // A layout that uses "@id/x" now declares x itself as "@+id/x".
                    rewritten = rewritten.replace("\"@id/", "\"@+id/");
                }
                // A file is written only when something changed, so untouched files keep their
                // contents and timestamps.
                if (!rewritten.equals(text))
                {
                    Files.writeString(file, rewritten, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
