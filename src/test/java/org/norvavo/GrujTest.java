/*
 * Exercises the launcher end to end: before each test a JAR holding Echo and Other, with Echo as
 * the manifest main class, is built in memory and served by a local HTTP server. Each test then
 * starts Vs in a fresh JVM through runIn, which captures the child's merged output and stores its
 * exit code in the shared exit field. Tests check the printed text, that exit code, and the
 * downloaded file on disk. The server is stopped after each test, and TemporaryFolder gives each
 * test its own files, so no cached JAR carries over between tests.
 */
package org.norvavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.bind.DatatypeConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the GRUJ launcher (org.norvavo.Vs) in a child JVM against a module
 * JAR that is served over HTTP from 127.0.0.1.
 */
public class GrujTest {

    /** The module's main class, named in its manifest. */
    public static class Echo {
        /**
         * Joining with "|" shows where each argument starts and ends, so "a b" and q"x\ print as
         * echo a b|q"x\ and prove they arrived unsplit and unescaped.
         */
        public static void main(String[] args) {
            System.out.println("echo " + String.join("|", args));
        }
    }

    /** A second class in the module, run only when asked for with -m. */
    public static class Other {
        public static void main(String[] args) {
            System.out.println("other");
        }
    }

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * The module bytes, which are served over HTTP, compared with the downloaded file and hashed
     * by hex.
     */
    private byte[] jar;
    private String url;
    /** Exit code of the last run. */
    private int exit;

    @Before
    public void serveModule() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Echo.class.getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (Class<?> c : new Class<?>[]{Echo.class, Other.class}) {
                // Turns a binary class name into its resource path, e.g. org.norvavo.GrujTest$Echo
                // becomes org/norvavo/GrujTest$Echo.class, which is also the entry name a class
                // loader looks up inside the JAR.
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                // Copies the compiled class from the test class path; inside the child JVM these
                // JAR entries are the only copy of the class.
                try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
                    out.write(in.readAllBytes());
                }
            }
        }
        jar = bytes.toByteArray();
        // Port 0 lets the OS pick a free port, which is read back to build url; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/module.jar", exchange -> {
            // The declared length is the exact JAR size, and every request under /module.jar gets
            // the same bytes.
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/module.jar";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs Vs in a child JVM with the launcher and jaxb-api on its class
     * path (not the test classes, so a module class is only found in the
     * module JAR), after the given class path folder, if any.
     */
    private String runIn(File first, String... args) throws Exception {
        // Converting each code source URL to a URI and then to a File decodes escaped characters
        // such as spaces in the path.
        String classPath = new File(Vs.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(DatatypeConverter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (first != null) {
            // A folder placed first is searched before the launcher's own entries; the defaults
            // test uses it to put a gruj.default file on the child's class path.
            classPath = first + File.pathSeparator + classPath;
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "org.norvavo.Vs"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts error lines in the same string, and reading all output
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exit = process.waitFor();
        return output;
    }

    private String run(String... args) throws Exception {
        return runIn(null, args);
    }

    private String hex(String algorithm) throws Exception {
        // printHexBinary gives uppercase hex: 32 characters for MD5 and 40 for SHA-1.
        return DatatypeConverter.printHexBinary(MessageDigest.getInstance(algorithm).digest(jar));
    }

    @Test
    public void noArgumentsPrintsUsage() throws Exception {
        String out = run();
        assertEquals(0, exit);
        assertTrue(out, out.startsWith("[info] Usage:"));
        assertTrue(out, out.contains("-c[hash]  ~ Check the file against SHA-1 or MD5 checksum"));
        assertTrue(out, out.contains("-m[class] ~ Override main class or pass empty to skip run"));
    }

    @Test
    public void downloadsIntoNewFolderAndRunsManifestMainClass() throws Exception {
        File file = new File(tmp.getRoot(), "new/dir/module.jar");
        // Neither parent folder exists yet, so the launcher must create them. The space, quote and
        // backslash in the arguments show that quoting is applied only in the printed line ("a b"
        // "q\"x\\"), while Echo receives the raw values.
        String out = run(url, file.getPath(), "a b", "q\"x\\");
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("[info] Created parent folder ..."));
        assertTrue(out, out.contains("[info] Downloading file (" + url + ") ..."));
        assertTrue(out, out.contains("Pass-through parameters: \"a b\" \"q\\\"x\\\\\""));
        assertTrue(out, out.contains("Running main class: " + Echo.class.getName()));
        assertTrue(out, out.contains("echo a b|q\"x\\"));
        assertArrayEquals(jar, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void laterRunUsesCachedFile() throws Exception {
        String file = new File(tmp.getRoot(), "module.jar").getPath();
        run(url, file);
        // With the server down, any download would fail, so a successful run shows that the cached
        // file was used.
        server.stop(0);
        String out = run(url, file, "again");
        assertEquals(out, 0, exit);
        assertFalse(out, out.contains("Downloading"));
        assertTrue(out, out.contains("echo again"));
    }

    @Test
    public void checksumIsCheckedOnDownloadAndCache() throws Exception {
        File file = new File(tmp.getRoot(), "module.jar");
        // The lowercase MD5 is accepted on download; the uppercase SHA-1 on the next run is
        // checked against the cached copy.
        String out = run("-c" + hex("MD5").toLowerCase(), url, file.getPath());
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("File downloaded, calculated checksum: " + hex("MD5") + " [ok]"));
        assertTrue(out, out.contains("echo "));
        out = run("-c" + hex("SHA-1"), url, file.getPath());
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("Cached file exists, calculated checksum: " + hex("SHA-1") + " [ok]"));
        assertTrue(out, out.contains("echo "));

        // Corrupts the cached file. Without -d the launcher refuses and keeps it; with -d it
        // deletes it, downloads again and runs.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        out = run("-c" + hex("MD5"), url, file.getPath());
        assertNotEquals(0, exit);
        assertTrue(out, out.contains("[error] Cached file checksum could not be matched, will not delete!"));
        assertTrue(file.exists());
        out = run("-d", "-c" + hex("MD5"), url, file.getPath());
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("Deleted invalidated cached file!"));
        assertTrue(out, out.contains("File downloaded, calculated checksum: " + hex("MD5") + " [ok]"));
        assertTrue(out, out.contains("echo "));
        assertArrayEquals(jar, Files.readAllBytes(file.toPath()));

        File other = new File(tmp.getRoot(), "other.jar");
        // Forty zeros have SHA-1 length but cannot match the module, and the mismatched download
        // must not be left on disk.
        out = run("-c" + "0".repeat(40), url, other.getPath());
        assertNotEquals(0, exit);
        assertTrue(out, out.contains("[error] Downloaded file does not match provided checksum, exiting!"));
        assertFalse(other.exists());
    }

    @Test
    public void mainClassOptionOverridesOrSkipsRun() throws Exception {
        File file = new File(tmp.getRoot(), "module.jar");
        // A bare -m passes an empty class name, so the file is downloaded but nothing is run.
        String out = run("-m", url, file.getPath());
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("[info] Will not run main class, exiting!"));
        assertFalse(out, out.contains("echo"));
        assertTrue(file.exists());
        out = run("-m" + Other.class.getName(), url, file.getPath());
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("other"));
        assertFalse(out, out.contains("echo"));
    }

    @Test
    public void quietModePrintsNoInfo() throws Exception {
        String out = run("-q", url, new File(tmp.getRoot(), "module.jar").getPath(), "x");
        assertEquals(out, 0, exit);
        // trim drops the line terminator; with -q the only remaining output is the module's own
        // line.
        assertEquals("echo x", out.trim());
    }

    @Test
    public void defaultArgumentsComeBeforeTypedOnes() throws Exception {
        File folder = tmp.newFolder("defaults");
        // The defaults hold -q and the URL, one per line; the typed file path and "typed" follow
        // them, so the run works with no URL typed.
        Files.write(new File(folder, "gruj.default").toPath(),
                ("-q\n" + url + "\n").getBytes(StandardCharsets.UTF_8));
        String out = runIn(folder, new File(tmp.getRoot(), "module.jar").getPath(), "typed");
        assertEquals(out, 0, exit);
        assertEquals("echo typed", out.trim());
    }

    @Test
    public void inputErrorsArePrintedAndExitNonZero() throws Exception {
        String file = new File(tmp.getRoot(), "module.jar").getPath();
        // In each row the first entry is the expected error text and the rest are the arguments.
        // The cases are: -c with no hash, non-hex digits, three hex digits (a length matching
        // neither MD5 nor SHA-1), no URL, a plain name in place of a URL, no file, and a main
        // class absent from the module.
        String[][] cases = {
            {"No checksum specified!", "-c", url, file},
            {"Checksum can only contain hexadecimal characters!", "-cxyz", url, file},
            {"Invalid checksum length", "-cabc", url, file},
            {"URL was not defined!", "-q"},
            {"URL could not be initialized", "module.jar", file},
            {"File was not defined!", url},
            {"Could not load main class", "-mno.Such", url, file},
        };
        for (String[] c : cases) {
            // copyOfRange drops the expected message and passes only the arguments.
            String out = run(Arrays.copyOfRange(c, 1, c.length));
            assertNotEquals(out, 0, exit);
            assertTrue(out, out.contains("[error] " + c[0]));
        }
    }
}
