/*
 * Runs DalveviaScannerCli in a child JVM for each scenario and checks its exit code and output,
 * then reads back through a DalveviaRestClient what reached the service. One ScanServiceStandIn
 * instance is started before all tests and stopped after them, so every test shares its projects
 * and tokens, and each test scans a differently named project folder to keep its results apart.
 * The run helper builds the command and environment, scan adds the server, the user and a password
 * answered on stdin, and uploaded lists the entries of a project's last archive. Each test method
 * gets its own temporary folder, which also holds the child's home directory.
 */
package com.dalvevia.scanner.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.scanner.api.DalveviaRestClient;
import com.dalvevia.scanner.api.gates.ScanGate;
import com.dalvevia.scanner.api.project.Project;
import com.dalvevia.stub.ScanServiceStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The yag-scanner program run as its users run it, in its own JVM, against the stand-in Scan
 * Service started in-process.
 */
class DalveviaScannerCliTest {

    /**
     * One server for the whole class, so state from earlier tests stays visible to later ones.
     */
    private static ScanServiceStandIn standIn;

    /**
     * Runs in the test JVM, not the child, with the same credentials; it is used to download
     * uploads and to create an access token.
     */
    private static DalveviaRestClient client;

    /**
     * A fresh folder for each test method, holding the project folders and the child's home, so a
     * configuration file written under home/.dalvevia is the one the child reads.
     */
    @TempDir
    Path tmp;

    /**
     * The output holds stdout and stderr together, because run redirects the error stream.
     */
    private record Run(int exitCode, String output) {
    }

    @BeforeAll
    static void start() throws IOException {
        // A gate allowing zero high findings, so the single hunter2 finding of app breaches it for
        // the project named gated.
        ScanGate noHigh = new ScanGate();
        noHigh.setMaxHigh(0);
        standIn = new ScanServiceStandIn(0, "alice", "secret", List.of("team", "other"), Map.of("gated", noHigh), null);
        standIn.start();
        client = new DalveviaRestClient(standIn.url(), "alice", "secret");
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * Runs the program with the given environment (no other DALVEVIA_* variable), its home in the
     * test's folder, and stdin answering its prompt.
     */
    private Run run(Map<String, String> env, String stdin, String... args) throws Exception {
        // Reuses the test JVM's java binary and class path, so the child runs the same compiled
        // classes; user.home points into tmp, so no real user's configuration is read.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + tmp.resolve("home"),
                DalveviaScannerCli.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Inherited DALVEVIA_ variables are removed before the given ones are added, so the
        // machine's own settings cannot change a result; the settings test depends on env holding
        // the only ones.
        builder.environment().keySet().removeIf(key -> key.startsWith("DALVEVIA_"));
        builder.environment().putAll(env);
        Process process = builder.start();
        process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin right after the answer means any further prompt sees end of input instead
        // of waiting.
        process.getOutputStream().close();
        // readAllBytes returns only when the child closes its output, normally at exit, so the
        // 60-second limit below mostly confirms an exit that has already happened.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(process.exitValue(), output);
    }

    private Run scan(Path project, String... options) throws Exception {
        // The -p flag comes with no value of its own; the password is read from the prompt, which
        // gets "secret\n". The project folder is always the last argument, after any options.
        List<String> args = new ArrayList<>(List.of("-s", standIn.url(), "-u", "alice", "-p"));
        args.addAll(List.of(options));
        args.add(project.toString());
        return run(Map.of(), "secret\n", args.toArray(new String[0]));
    }

    /**
     * Creates missing parent folders first and returns the written path, which the C test uses to
     * locate vendor.h.
     */
    private static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private static Path app(Path root) throws IOException {
        write(root.resolve("src/App.java"), "class App {\n    String password = \"hunter2\";\n}\n");
        return root;
    }

    /** The entries of the project's last upload, with their compression method. */
    private static Map<String, Integer> uploaded(String projectName) throws IOException {
        // The project is looked up by folder name and throws if no scan created it.
        Project project = client.project().find(projectName).orElseThrow();
        Map<String, Integer> entries = new HashMap<>();
        try (InputStream in = client.project().download(project.getId()); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Maps each entry name to ZipEntry.STORED or DEFLATED.
                entries.put(entry.getName(), entry.getMethod());
            }
        }
        return entries;
    }

    @Test
    void scanZipsTheIncludedFilesUploadsAndLaunches() throws Exception {
        Path root = app(tmp.resolve("plain"));
        // The hidden folder and the .txt file are expected to be left out, and the two jars with
        // identical content are expected to be uploaded once, uncompressed.
        write(root.resolve(".hidden/Hidden.java"), "class Hidden {}\n");
        write(root.resolve("notes.txt"), "not a source\n");
        write(root.resolve("lib/dep.jar"), "same library");
        write(root.resolve("more/dep.jar"), "same library");
        // an empty configuration file counts as none
        write(tmp.resolve("home/.dalvevia/scanner-configuration.json"), "");

        Run run = scan(root);

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Project 'plain' will be scanned into the group 'team'"), run.output());
        assertTrue(run.output().contains("Scan has been accepted"), run.output());
        Map<String, Integer> entries = uploaded("plain");
        assertTrue(entries.containsKey("src/App.java"), entries.toString());
        assertFalse(entries.containsKey(".hidden/Hidden.java"));
        assertFalse(entries.containsKey("notes.txt"));
        // Either jar path may be the one kept; only the count is checked.
        List<String> jars = entries.keySet().stream().filter(name -> name.endsWith("dep.jar")).toList();
        assertEquals(1, jars.size(), jars.toString());
        assertEquals(ZipEntry.STORED, entries.get(jars.get(0)));
        // No group was given, so the expected id 1 matches the message about group 'team' above.
        assertEquals(1L, client.project().find("plain").orElseThrow().getGroupId());
    }

    @Test
    void waitForCompletionPrintsTheSummaryAndChecksTheMergedGate() throws Exception {
        Path root = app(tmp.resolve("gated"));

        Run breached = scan(root, "--wait-for-completion");
        // The option raises the allowed high count to 1, so the single finding passes the gate
        // that the run before breached.
        Run allowed = scan(root, "-w", "--sg-high", "1");
        // The service gives no gate for this project: the option alone makes the gate.
        Run overridden = scan(app(tmp.resolve("ungated")), "-w", "--sg-high", "0");

        assertEquals(1, breached.exitCode(), breached.output());
        assertEquals(1, overridden.exitCode(), overridden.output());
        assertTrue(overridden.output().contains("Project does not match security gate"), overridden.output());
        // The summary for app: score 10, one high, no medium, three lines of code.
        for (String line : List.of("Progress: 1/1", "scanned successfully", "- score: 10", "  - high: 1", "  - medium: 0",
                "- project size (lines of code): 3", "Project does not match security gate")) {
            assertTrue(breached.output().contains(line), line + " in " + breached.output());
        }
        assertEquals(0, allowed.exitCode(), allowed.output());
        assertFalse(allowed.output().contains("does not match"));
    }

    @Test
    void queryPrintsTheMatchesGrepStyle() throws Exception {
        Path root = app(tmp.resolve("queried"));
        // A plain scan first, so the project exists before it is queried.
        assertEquals(0, scan(root).exitCode());

        Run run = scan(root, "-q", "hunter\\d");

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Found 1 matches"), run.output());
        // Path, line number, two spaces, then the line with its own four leading spaces: six
        // spaces in all after "2:".
        assertTrue(run.output().contains("src/App.java:2:      String password = \"hunter2\";"), run.output());
        // A query does not launch a scan.
        assertFalse(run.output().contains("Scan has been accepted"));
    }

    @Test
    void printExtensionsAloneListsThemAndWithAFolderScansToo() throws Exception {
        Path root = app(tmp.resolve("extended"));
        write(root.resolve("doc/guide.adoc"), "= Guide\n");

        // No folder and no server: listing alone exits 0. The added extensions are given with and
        // without a leading dot.
        Run alone = run(Map.of(), "", "--print-extensions", "--extensions", ".adoc,md");
        Run withFolder = scan(root, "--print-extensions", "--extensions", "adoc");

        assertEquals(0, alone.exitCode(), alone.output());
        // Both added extensions appear alongside defaults such as java, json and jar, each on its
        // own "  - " line.
        for (String extension : List.of("adoc", "md", "java", "json", "jar")) {
            assertTrue(alone.output().contains("\n  - " + extension + "\n"), extension + " in " + alone.output());
        }
        assertEquals(0, withFolder.exitCode(), withFolder.output());
        // The list comes before the scan is accepted, and the added adoc file is uploaded.
        assertTrue(withFolder.output().indexOf("  - adoc") < withFolder.output().indexOf("Scan has been accepted"));
        assertTrue(uploaded("extended").containsKey("doc/guide.adoc"));
    }

    @Test
    void cProjectIsSentWithRelocatedCommandsAndAllowedExternalHeaders() throws Exception {
        Path root = tmp.resolve("cproject");
        // A header outside the project, reachable only through -a on the vendor folder.
        Path external = write(tmp.resolve("vendor/include/vendor.h"), "#define VENDOR 1\n");
        write(root.resolve("src/main.c"), "#include <stdio.h>\n#include \"util.h\"\n#include <vendor.h>\n"
                + "int main(void) { return UTIL + VENDOR; }\n");
        write(root.resolve("include/util.h"), "#define UTIL 1\n");
        // This file has no entry in the compilation database, so it is expected to be listed and
        // left out.
        write(root.resolve("src/lonely.c"), "int lonely;\n");
        // Relative paths from build, plus an absolute -I to the vendor include folder.
        write(root.resolve("build/compile_commands.json"), "[{\"directory\": \"" + root.resolve("build")
                + "\", \"command\": \"gcc -I../include -I " + external.getParent() + " -c ../src/main.c\", \"file\": \"../src/main.c\"}]");

        // The database path goes through src/.., and the rewritten copy must still give main.c as
        // $ROOT/src/main.c.
        Run dotted = scan(root, "-a", tmp.resolve("vendor").toString(), "-cc", root.resolve("src/../build/compile_commands.json").toString());
        assertTrue(Files.readString(root.resolve("yag-scanner-target/compile_commands_1.json")).contains("$ROOT/src/main.c"), dotted.output());
        Run run = scan(root, "-a", tmp.resolve("vendor").toString());

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("  - src/lonely.c"), run.output());
        // stdio.h lies outside every allowed folder, so the output points to --allow-access and
        // the file is not uploaded.
        assertTrue(run.output().contains("is not granted. See --allow-access"), run.output());
        Map<String, Integer> entries = uploaded("cproject");
        assertTrue(entries.containsKey("include/util.h"), entries.toString());
        assertFalse(entries.containsKey("src/lonely.c"), entries.toString());
        // An allowed external file is stored under yag-scanner-target/compile_commands_files
        // followed by its absolute path, so an absolute path starting with "/" adds no second
        // slash.
        assertTrue(entries.containsKey("yag-scanner-target/compile_commands_files" + external), entries.toString());
        assertFalse(entries.keySet().stream().anyMatch(name -> name.endsWith("/stdio.h")), entries.toString());
        String relocated = Files.readString(root.resolve("yag-scanner-target/compile_commands_1.json"));
        assertTrue(relocated.contains("\"file\": \"$ROOT/src/main.c\""), relocated);
        // The external -I becomes $CCFILES plus the absolute folder, and util.h, reached only
        // through -I../include, gets its own entry with a $ROOT file.
        assertTrue(relocated.contains("-I $CCFILES" + external.getParent()), relocated);
        assertTrue(relocated.contains("\"file\": \"$ROOT/include/util.h\""), relocated);
    }

    @Test
    void settingsComeFromCommandLineThenEnvironmentThenConfigurationFile() throws Exception {
        Path root = app(tmp.resolve("configured"));
        // The file gives a wrong password and the group team, so each run below shows which source
        // wins.
        write(tmp.resolve("home/.dalvevia/scanner-configuration.json"),
                "{\"url\": \"" + standIn.url() + "\", \"username\": \"alice\", \"password\": \"wrong\", \"group\": \"team\"}");
        // A token valid for two days, for the runs using -t.
        String token = client.accessTokens().newAccessToken("ci", Instant.now().plus(2, ChronoUnit.DAYS)).orElseThrow().getToken();

        // The environment's password and group override the file's, while the URL and username
        // still come from the file.
        Run fromEnvironment = run(Map.of("DALVEVIA_PASSWORD", "secret", "DALVEVIA_GROUP", "other"), "", root.toString());
        // The command line's token and server win over the environment's wrong password and
        // unresolvable URL.
        Run tokenFirst = run(Map.of("DALVEVIA_PASSWORD", "wrong", "DALVEVIA_URL", "http://scan.invalid/"), "",
                "-t", token, "-s", standIn.url(), root.toString());
        // The password typed at the prompt is wrong, so the service refuses it and the tool exits
        // with 1.
        Run wrongPassword = run(Map.of(), "wrong\n", "-u", "alice", "-p", root.toString());
        // -g overrides the group team from the file.
        Run groupOption = run(Map.of(), "", "-t", token, "-s", standIn.url(), "-g", "other", root.toString());
        Run tokenAndUser = run(Map.of(), "", "-t", token, "-u", "alice", root.toString());
        // scan.invalid can't be resolved: only the proxy, here the stand-in itself, reaches the service
        String port = String.valueOf(java.net.URI.create(standIn.url()).getPort());
        Run proxied = run(Map.of(), "", "-t", token, "-s", "http://scan.invalid/", "-ph", "127.0.0.1", "-pp", port, root.toString());

        assertEquals(0, fromEnvironment.exitCode(), fromEnvironment.output());
        assertTrue(fromEnvironment.output().contains("into the group 'other'"), fromEnvironment.output());
        assertEquals(0, tokenFirst.exitCode(), tokenFirst.output());
        assertTrue(groupOption.output().contains("into the group 'other'"), groupOption.output());
        assertEquals(0, proxied.exitCode(), proxied.output());
        assertTrue(proxied.output().contains("dalvevia.proxyHost=127.0.0.1"), proxied.output());
        assertEquals(1, wrongPassword.exitCode(), wrongPassword.output());
        assertTrue(wrongPassword.output().contains("Authentication failure"), wrongPassword.output());
        // Any nonzero exit is accepted here, not exactly 1.
        assertTrue(tokenAndUser.exitCode() != 0);
        assertTrue(tokenAndUser.output().contains("Personal Access Token and username cannot be both provided"));
    }

    @Test
    void helpAndVersion() throws Exception {
        Run help = run(Map.of(), "", "--help");
        Run version = run(Map.of(), "", "--version");

        assertEquals(0, help.exitCode());
        assertTrue(help.output().contains("Usage: yag-scanner"), help.output());
        assertTrue(help.output().contains("--wait-for-completion"));
        assertEquals(0, version.exitCode());
        // Compared exactly after trimming, so a new version number must also change this line.
        assertEquals("yag-scanner 1.5.2", version.output().trim());
    }
}
