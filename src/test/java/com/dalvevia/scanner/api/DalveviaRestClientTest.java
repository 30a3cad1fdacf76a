/*
 * Drives DalveviaRestClient and its services (account, tokens, groups, projects, issues, rules,
 * gates, resources, audit center) over HTTP and checks what each returns. start() runs once before
 * any test: it writes the audit-center files and a gate, starts the server with one user in two
 * groups, logs in, and creates and scans the shared project, so every test can use the static
 * client, team id and shared project. Tests that only read findings use shared; tests that scan or
 * change settings make their own projects, so the shared findings stay as SOURCES gives them. The
 * helpers chain in order: sources builds the file map, zip packs it, upload sends it and points
 * the project at it, and scan polls until the summary.
 */
package com.dalvevia.scanner.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.scanner.api.account.AccessToken;
import com.dalvevia.scanner.api.account.AccessTokenService;
import com.dalvevia.scanner.api.gates.ScanGate;
import com.dalvevia.scanner.api.group.Group;
import com.dalvevia.scanner.api.group.GroupService;
import com.dalvevia.scanner.api.issues.BestFix;
import com.dalvevia.scanner.api.issues.Diagnostic;
import com.dalvevia.scanner.api.issues.Issue;
import com.dalvevia.scanner.api.issues.IssuesService;
import com.dalvevia.scanner.api.issues.PropagationPath;
import com.dalvevia.scanner.api.issues.Remediations;
import com.dalvevia.scanner.api.issues.ScanRuleDetails;
import com.dalvevia.scanner.api.products.AuditCenterService;
import com.dalvevia.scanner.api.project.ProfileException;
import com.dalvevia.scanner.api.project.Project;
import com.dalvevia.scanner.api.project.ProjectException;
import com.dalvevia.scanner.api.project.ProjectService;
import com.dalvevia.scanner.api.project.QueryResults;
import com.dalvevia.scanner.api.project.ScanAccessDetails;
import com.dalvevia.scanner.api.project.Summary;
import com.dalvevia.scanner.api.project.UploadProjectRequest;
import com.dalvevia.scanner.api.resources.Resource;
import com.dalvevia.scanner.api.rules.DownloadScanRepositoryRequest;
import com.dalvevia.scanner.api.rules.RulesService;
import com.dalvevia.scanner.api.rules.ScanRepositoryDescrition;
import com.dalvevia.scanner.api.rules.SelectProjectScanRepositoryRequest;
import com.dalvevia.scanner.api.rules.UploadScanRepositoryRequest;
import com.dalvevia.scanner.api.scm.GitHubDetails;
import com.dalvevia.scanner.api.scm.GitRepository;
import com.dalvevia.scanner.api.scm.UploadedCode;
import com.dalvevia.scanner.api.scm.UploadedFile;
import com.dalvevia.scanner.scan.ScanException;
import com.dalvevia.scanner.scan.ScanStatus;
import com.dalvevia.scanner.scan.SecurityGateException;
import com.dalvevia.scanner.utils.Trend;
import com.dalvevia.stub.ScanServiceStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DalveviaRestClient used as its users would, against the stand-in Scan Service started
 * in-process on a free port.
 */
class DalveviaRestClientTest {

    private static final String DB = "class Db {\n"
            + "    String password = \"hunter2\";\n"
            + "    String q = \"SELECT * FROM t WHERE id=\" + id;\n"
            + "    // TODO close the connection\n"
            + "}\n";

    private static final String LOG = "class Log {\n"
            + "    void f() {\n"
            + "        System.out.println(\"x\");\n"
            + "        int n = new Random().nextInt();\n"
            + "        // TODO use a logger\n"
            + "    }\n"
            + "}\n";

    /** With the default rules: 2 critical, 1 major, 3 minor, 12 lines of code. */
    private static final Map<String, String> SOURCES = sources("src/Db.java", DB, "src/Log.java", LOG);

    /**
     * Static, so JUnit fills it before start() runs; one folder serves all tests, which is why
     * each test writes its files under its own names.
     */
    @TempDir
    static Path tmp;

    private static ScanServiceStandIn standIn;
    private static String url;
    private static DalveviaRestClient client;
    /**
     * Id of the group named team, looked up in start() before newProject first reads it.
     */
    private static long team;
    /**
     * Scanned once in start() with SOURCES and never rescanned, so the issue counts and lines
     * asserted against it hold in any test order.
     */
    private static Project shared;

    @BeforeAll
    static void start() throws IOException {
        // Written before the server is built, since the server is given this folder to serve the
        // audit-center version, changelog and downloads from.
        Path audit = Files.createDirectories(tmp.resolve("audit-center"));
        Files.writeString(audit.resolve("version.txt"), "4.2.0");
        Files.writeString(audit.resolve("changelog.txt"), "4.2.0: faster start");
        Files.write(audit.resolve("audit-center-linux.zip"), new byte[] {1, 2, 3});
        Files.write(audit.resolve("update-site.zip"), new byte[] {4, 5});
        // No high-severity finding is allowed, so the two critical issues of SOURCES breach this
        // gate in projectGateIsTheOneGivenAtStart.
        ScanGate gate = new ScanGate();
        gate.setMaxScore(50);
        gate.setMaxHigh(0);
        gate.setMaxModerate(5);
        gate.setMaxLow(10);
        // Port 0 takes a free port, so url is known only after start(). The group order team,
        // other is what groupsAreTheUsersGroups expects, with other getting id 2. The gate goes to
        // the project named gated.
        standIn = new ScanServiceStandIn(0, "alice", "secret", List.of("team", "other"), Map.of("gated", gate), audit);
        standIn.start();
        url = standIn.url();
        // The credentials builder logs in at build(), so a wrong password fails here, before any
        // test.
        client = DalveviaRestClient.Builder.newBuilder().url(url).credentials("alice", "secret").build();
        team = client.group().find("team").orElseThrow().getId();
        shared = client.project().create(newProject("shared"));
        scan(shared, SOURCES);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * Pairs up alternating arguments, keeping their order: sources("a", "x", "b", "y") gives {a=x,
     * b=y}. An odd count fails with ArrayIndexOutOfBoundsException on the last name.
     */
    private static Map<String, String> sources(String... fileThenText) {
        Map<String, String> files = new LinkedHashMap<>();
        for (int i = 0; i < fileThenText.length; i += 2) {
            files.put(fileThenText[i], fileThenText[i + 1]);
        }
        return files;
    }

    private static Project newProject(String name) {
        Project project = new Project(name);
        project.setGroupId(team);
        return project;
    }

    private static Path zip(Map<String, String> files) throws IOException {
        // A new unique name per call, so repeated scans each get their own archive.
        Path zip = Files.createTempFile(tmp, "sources", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                // Map keys become the entry paths, which is how issues and queries later name
                // files such as src/Db.java.
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /** Uploads the archive, points the project at it, as the CLI does. */
    private static void upload(Project project, Path archive) {
        ProjectService projects = client.project();
        UploadedFile upload = projects.upload(new UploadProjectRequest(archive.toFile(), project));
        // Without this step the project keeps its earlier source settings and a scan is rejected,
        // as scanTakesTheUploadThatTheScmSettingsPointAt shows.
        projects.scm(project, new UploadedCode(upload));
    }

    private static Summary scan(Project project, Map<String, String> files) throws IOException {
        // Same scan, with a throwaway list for the polled statuses.
        return scan(project, files, new ArrayList<>());
    }

    /** Uploads the files and scans them, keeping the statuses polled. */
    private static Summary scan(Project project, Map<String, String> files, List<ScanStatus> seen) throws IOException {
        upload(project, zip(files));
        ProjectService projects = client.project();
        // 20 ms between polls keeps the scans in these tests short.
        projects.setRefreshInMillis(20);
        return projects.scanWithResults(project, n -> {
            // Only next-value notifications carry a status; completion and error notifications are
            // skipped here.
            if (n.isOnNext()) {
                seen.add(n.getValue());
            }
        });
    }

    private static Issue issue(String rule) {
        // Takes the first issue of the shared project with that rule; a rule with no issue throws
        // NoSuchElementException.
        return client.issues().findAll(shared.getId(), false, 0).stream()
                .filter(i -> i.getRule().equals(rule)).findFirst().orElseThrow();
    }

    @Test
    void connectsWithCredentialsOrAPersonalToken() throws ConnectException {
        // The token lives one day, so it is still valid for the logins below.
        String token = client.accessTokens().newAccessToken("ci", Instant.now().plus(1, ChronoUnit.DAYS))
                .orElseThrow().getToken();

        // A builder with a token, a constructor with a token and a constructor with user and
        // password all act as the same user.
        assertEquals("alice", DalveviaRestClient.Builder.newBuilder().url(url).token(token).build()
                .account().username().orElseThrow());
        assertEquals("alice", new DalveviaRestClient(url, token).account().username().orElseThrow());
        assertEquals("alice", new DalveviaRestClient(url, "alice", "secret").account().username().orElseThrow());
    }

    @Test
    void badCredentialsDoNotConnect() throws ConnectException {
        // A wrong password or an unknown user fails at once, while the client is being built.
        assertThrows(ConnectException.class,
                () -> DalveviaRestClient.Builder.newBuilder().url(url).credentials("alice", "wrong").build());
        assertThrows(ConnectException.class, () -> new DalveviaRestClient(url, "mallory", "secret"));
        // a token builder does not log in: a forged token only shows on the first call
        DalveviaRestClient forged = DalveviaRestClient.Builder.newBuilder().url(url).token("forged").build();
        // The refused call shows up as an empty username, not as an exception.
        assertTrue(forged.account().username().isEmpty());
    }

    @Test
    void accountGivesUserAndDefaultRepositoryButNeverALicence() throws IOException {
        assertEquals("alice", client.account().username().orElseThrow());
        // No licence comes back, even for a logged-in user.
        assertTrue(client.account().license().isEmpty());

        Path file = tmp.resolve("default-rules.txt");
        client.account().downloadRepository(file);
        // Blank and # lines are dropped; each rule line is pipe-separated, starting with the rule
        // id and its severity.
        List<String> rules = Files.readAllLines(file).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
        assertTrue(rules.stream().anyMatch(l -> l.startsWith("HARDCODED-SECRET|critical|")));

        Path refused = tmp.resolve("refused.txt");
        DalveviaRestClient forged = DalveviaRestClient.Builder.newBuilder().url(url).token("forged").build();
        // A refused download throws IOException and leaves no file behind.
        assertThrows(IOException.class, () -> forged.account().downloadRepository(refused));
        assertFalse(Files.exists(refused));
    }

    @Test
    void personalTokenWorksUntilRevoked() throws ConnectException {
        AccessTokenService tokens = client.accessTokens();
        AccessToken pat = tokens.newAccessToken("laptop", Instant.now().plus(30, ChronoUnit.DAYS)).orElseThrow();
        assertEquals("laptop", pat.getName());
        // Checked against 29 days rather than 30 to allow for the time passed since the token was
        // created.
        assertTrue(pat.getExpiration().isAfter(Instant.now().plus(29, ChronoUnit.DAYS)));
        // The constructor logs in with the token right away, while the builder client only sends
        // it on each call, which is why the two behave differently after revocation.
        DalveviaRestClient session = new DalveviaRestClient(url, pat.getToken());
        DalveviaRestClient direct = DalveviaRestClient.Builder.newBuilder().url(url).token(pat.getToken()).build();
        assertEquals(2, direct.group().groups().size());

        tokens.revoke(pat.getId());

        // After revocation a new login fails outright, while the clients already built get empty
        // answers instead of errors.
        assertThrows(ConnectException.class, () -> new DalveviaRestClient(url, pat.getToken()));
        assertTrue(direct.group().groups().isEmpty());
        assertTrue(session.account().username().isEmpty());
    }

    @Test
    void expiredTokenIsRefused() {
        // An expiry already in the past gives no token at all.
        assertTrue(client.accessTokens().newAccessToken("old", Instant.now().minus(2, ChronoUnit.DAYS)).isEmpty());
    }

    @Test
    void groupsAreTheUsersGroups() {
        GroupService groups = client.group();
        // Groups come back in the order the server was given them.
        assertEquals(List.of("team", "other"), groups.groups().stream().map(Group::getName).toList());
        assertEquals(2L, groups.find("other").orElseThrow().getId());
        assertTrue(groups.find("nobody").isEmpty());
    }

    @Test
    void projectLifecycle() throws IOException {
        ProjectService projects = client.project();
        Project created = projects.create(newProject("lifecycle"));
        assertEquals(created.getId(), projects.find("lifecycle").orElseThrow().getId());
        // getOrCreate returns the existing project for a known name, while create with that name
        // throws.
        assertEquals(created.getId(), projects.getOrCreate(newProject("lifecycle")).getId());
        assertThrows(ProjectException.class, () -> projects.create(newProject("lifecycle")));
        Project other = projects.getOrCreate(newProject("lifecycle-other"));
        assertNotEquals(created.getId(), other.getId());
        assertTrue(projects.getAll().stream().map(Project::getName).toList()
                .containsAll(List.of("lifecycle", "lifecycle-other")));

        Path archive = zip(SOURCES);
        UploadedFile upload = projects.upload(new UploadProjectRequest(archive.toFile(), created));
        // The upload is named after the archive's file name, and downloading gives back the exact
        // bytes.
        assertEquals(archive.getFileName().toString(), upload.getName());
        try (InputStream in = projects.download(created.getId())) {
            assertArrayEquals(Files.readAllBytes(archive), in.readAllBytes());
        }
        ScanAccessDetails remote = projects.remote(created);
        // Scan access details carry the project id as a string and a database URL on the same
        // server.
        assertEquals(String.valueOf(created.getId()), remote.getProjectId());
        assertTrue(remote.getDbUrl().startsWith(url));

        projects.deleteProject(created);
        assertTrue(projects.find("lifecycle").isEmpty());
        // Deleting a project that is gone throws instead of passing silently.
        assertThrows(ProjectException.class, () -> projects.deleteProject(created));
    }

    @Test
    void scanTakesTheUploadThatTheScmSettingsPointAt() throws IOException {
        ProjectService projects = client.project();
        Project git = projects.create(newProject("from-git"));
        // This project points at a Git repository and never gets an upload, so its scan is
        // rejected.
        projects.scm(git, new GitRepository("https://git.example/app.git", "main"));
        Project github = projects.create(newProject("from-github"));
        projects.scm(github, new GitHubDetails("owner", "app", "main"));
        // This project gets an upload, but its source settings still point at GitHub, so its scan
        // is still rejected, with a message.
        projects.upload(new UploadProjectRequest(zip(SOURCES).toFile(), github));

        assertEquals(ScanStatus.State.REJECTED, projects.scan(git).getState());
        ScanStatus rejected = projects.scan(github);
        assertEquals(ScanStatus.State.REJECTED, rejected.getState());
        assertNotNull(rejected.getMessage());

        // Pointing the project at an uploaded archive is what lets the scan go ahead.
        upload(git, zip(SOURCES));
        assertNotEquals(ScanStatus.State.REJECTED, projects.scan(git).getState());
    }

    @Test
    void scanReportsProgressThenASummaryWithTrends() throws IOException {
        ProjectService projects = client.project();
        Project project = projects.create(newProject("scanned"));
        // A project never scanned reports NOTRUNNING.
        assertEquals(ScanStatus.State.NOTRUNNING, projects.status(project).getState());

        List<ScanStatus> seen = new CopyOnWriteArrayList<>();
        Summary first = scan(project, SOURCES, seen);
        // The last polled status is the final SUCCESS, and afterwards the status shows both tasks
        // done.
        assertEquals(ScanStatus.State.SUCCESS, seen.get(seen.size() - 1).getState());
        ScanStatus status = projects.status(project);
        assertEquals(2, status.getTasksDone());
        assertEquals(2, status.getExpectedAmountOfTasks());
        assertEquals(2, first.getCritical().getValue());
        assertEquals(1, first.getMajor().getValue());
        assertEquals(3, first.getMinor().getValue());
        assertEquals(26, first.getRisk().getValue());
        assertEquals(12, first.getLocs().getValue());
        // A first scan has nothing to compare against, so no trend is set.
        assertNull(first.getCritical().getTrend());

        // Replacing the password literal with an environment lookup removes the hard-coded secret.
        // Critical goes from 2 to 1 and falls, major stays at 1 and is stable, and risk falls.
        Summary second = scan(project, sources("src/Db.java", DB.replace("\"hunter2\"", "System.getenv(\"PW\")"),
                "src/Log.java", LOG));
        assertEquals(1, second.getCritical().getValue());
        assertEquals(Trend.DEC, second.getCritical().getTrend());
        assertEquals(Trend.STABLE, second.getMajor().getTrend());
        assertEquals(Trend.DEC, second.getRisk().getTrend());
        assertEquals("scanned", projects.summary(project).getProject().getName());
    }

    @Test
    void unreadableZipFailsTheScan() throws IOException {
        ProjectService projects = client.project();
        projects.setRefreshInMillis(20);
        Project project = projects.create(newProject("broken"));
        Path notAZip = tmp.resolve("broken.zip");
        // Plain text under a .zip name: the upload itself goes through, and the failure only shows
        // in the scan.
        Files.writeString(notAZip, "not a zip");
        upload(project, notAZip);

        // The failed scan ends scanWithResults with a ScanException, and the project status stays
        // at FAILURE afterwards.
        assertThrows(ScanException.class, () -> projects.scanWithResults(project, n -> { }));
        assertEquals(ScanStatus.State.FAILURE, projects.status(project).getState());
    }

    @Test
    void queryGivesTheMatchingSourceLines() {
        // A regular expression over the shared sources; it matches the System.out line and the
        // Random line of src/Log.java.
        QueryResults found = client.project().query(shared, "System\\.out|Random\\(");
        assertEquals(List.of("src/Log.java:3", "src/Log.java:4"), found.getEntries().stream()
                .map(e -> e.getFile() + ":" + e.getLine()).toList());
        // Each entry carries the whole source line, leading blanks included.
        assertEquals("        System.out.println(\"x\");", found.getEntries().get(0).getSourceCode());
    }

    @Test
    void issuesAreSearchedByFiltersAndFiles() {
        IssuesService issues = client.issues();
        long pid = shared.getId();
        // The six issues of SOURCES, each carrying a hash.
        List<Issue> all = issues.findAll(pid, true, 0);
        assertEquals(6, all.size());
        assertTrue(all.stream().allMatch(i -> i.getHash() != null));

        // Filtered by severity critical; sorted, so the order the server returns is not relied on.
        assertEquals(List.of("HARDCODED-SECRET", "SQL-CONCAT"), issues.find(pid, "critical", null, null, false, null)
                .stream().map(Issue::getRule).sorted().toList());
        // The fourth argument filters by category: only the Random call is crypto.
        assertEquals(List.of("WEAK-RANDOM"), issues.find(pid, null, null, "crypto", false, null)
                .stream().map(Issue::getRule).toList());
        // The lower-case name log.java still matches the three issues of src/Log.java.
        assertEquals(3, issues.find(pid, null, null, null, false, "log.java").size());
        assertEquals(List.of(2, 3, 4), issues.findInFile(pid, null, null, null, false, "src/Db.java")
                .stream().map(Issue::getLine).toList());
        assertEquals(2, issues.findInFiles(pid, null, "TODO", null, false, List.of("src/Db.java", "src/Log.java")).size());
    }

    @Test
    void findInFilesPastTwoThousandCharactersIsSentAsAForm() {
        // A hundred long made-up paths, then src/Log.java last, so the joined list passes 2000
        // characters.
        List<String> files = IntStream.range(0, 100)
                .mapToObj(i -> "src/main/java/com/example/some/long/package/File" + i + ".java")
                .collect(Collectors.toCollection(ArrayList::new));
        files.add("src/Log.java");
        assertTrue(String.join(",", files).length() > 2000);

        List<Issue> found = client.issues().findInFiles(shared.getId(), "minor", null, null, false, files);
        assertEquals(List.of(3, 5), found.stream().map(Issue::getLine).toList());
    }

    @Test
    void searchPagesThroughMoreThanOnePage() throws IOException {
        Project project = client.project().create(newProject("paged"));
        String big = IntStream.rangeClosed(1, 1200).mapToObj(i -> "// TODO " + i).collect(Collectors.joining("\n"));
        scan(project, sources("Big.java", big));

        List<Issue> found = client.issues().find(project.getId(), "minor", "TODO", null, false, null);
        assertEquals(1200, found.size());
        assertEquals(1200, found.stream().map(Issue::getId).distinct().count());
        assertEquals(1200, found.get(found.size() - 1).getLine());
    }

    @Test
    void issueDetailsComeFromItsLocationAndRule() {
        IssuesService issues = client.issues();
        long pid = shared.getId();
        Issue secret = issue("HARDCODED-SECRET");

        Diagnostic diagnostic = issues.diagnostic(pid, secret.getId()).orElseThrow();
        assertEquals("HARDCODED-SECRET", diagnostic.getRule());
        // A code location prints as file:line, and getCode gives the source text of that line.
        assertEquals("src/Db.java:2", diagnostic.getCode().toString());
        assertEquals("    String password = \"hunter2\";", diagnostic.getCode().getCode());
        assertEquals("Hard-coded password or secret", diagnostic.getDetector().getName());

        // The fix point, the first propagation fragment and the diagnostic all lie at
        // src/Db.java:2.
        BestFix fix = issues.bestfix(pid, secret.getId(), false).orElseThrow();
        assertEquals("src/Db.java:2", fix.getFixPoints().get(0).getCode().toString());
        Remediations remediations = issues.remediations(pid, secret.getId()).orElseThrow();
        assertTrue(remediations.getRemediations().get(0).getCountermeasure().contains("vault"));
        List<PropagationPath> paths = issues.paths(pid, secret.getId());
        assertEquals("src/Db.java:2", paths.get(0).getFragments().get(0).toString());

        Issue todo = issue("TODO");
        assertEquals(1, issues.bestfix(pid, todo.getId(), false).orElseThrow().getFixPoints().size());
        assertEquals(2, issues.bestfix(pid, todo.getId(), true).orElseThrow().getFixPoints().size());
        assertTrue(issues.remediations(pid, todo.getId()).isEmpty());
        // An unknown issue id gives an empty result rather than an exception.
        assertTrue(issues.diagnostic(pid, "no-such-issue").isEmpty());
    }

    @Test
    void uploadedRuleRepositoryDrivesTheProjectScan() throws IOException {
        RulesService rules = client.rules();
        Path file = tmp.resolve("house-rules.txt");
        // A one-rule repository in the same pipe-separated form as the default one: NO-RANDOM,
        // severity major, with a pattern matching new Random(.
        Files.writeString(file, "# house rules\nNO-RANDOM|major|No java.util.Random|crypto|Use SecureRandom.|new Random\\(\n");
        // Group 2 is other; the listing then shows the repository under that group with its name
        // and description.
        rules.upload(new UploadScanRepositoryRequest(file.toFile(), 2L, "house", "our own rules"));
        assertTrue(rules.listScanRepositories().stream().anyMatch(d -> d.getGroupId() == 2L
                && d.getName().equals("house") && "our own rules".equals(d.getDescription())));
        Path back = tmp.resolve("house-back.txt");
        rules.downloadRepository(new DownloadScanRepositoryRequest(back.toFile(), 2L, "house"));
        // Downloading gives back the text exactly as uploaded.
        assertEquals(Files.readString(file), Files.readString(back));

        Project project = client.project().create(newProject("house-ruled"));
        // A new project has no repository selected until select is called.
        assertTrue(rules.getProjectRepository(project.getId()).isEmpty());
        rules.select(new SelectProjectScanRepositoryRequest(project.getId(), new ScanRepositoryDescrition(2L, "house", null)));
        assertEquals("house", rules.getProjectRepository(project.getId()).orElseThrow().getName());

        // With house selected, the default rules no longer apply: no critical issues, and
        // NO-RANDOM on the Random call is the only finding.
        Summary summary = scan(project, SOURCES);
        assertEquals(0, summary.getCritical().getValue());
        assertEquals(1, summary.getMajor().getValue());
        assertEquals(List.of("NO-RANDOM"), client.issues().findAll(project.getId(), false, 0).stream()
                .map(Issue::getRule).toList());
        ScanRuleDetails details = rules.details(project.getId(), "NO-RANDOM").orElseThrow();
        assertEquals("major", details.getSeverity());
        assertEquals("No java.util.Random", details.getName());
    }

    @Test
    void unknownRuleHasNoDetails() {
        assertTrue(client.rules().details(shared.getId(), "NO-SUCH-RULE").isEmpty());
    }

    @Test
    void ruleFileThatDoesNotParseIsRefused() throws IOException {
        Path file = tmp.resolve("bad-rules.txt");
        // blocker is not a severity the server accepts, so the upload is refused with
        // ProfileException.
        Files.writeString(file, "BAD|blocker|Unknown severity|||x\n");
        assertThrows(ProfileException.class,
                () -> client.rules().upload(new UploadScanRepositoryRequest(file.toFile(), 1L, "bad")));
    }

    @Test
    void projectGateIsTheOneGivenAtStart() throws IOException {
        Project gated = client.project().create(newProject("gated"));
        // The project named gated gets the gate given at start; shared, with another name, has
        // none.
        ScanGate gate = client.gate().getProjectGate(gated.getId()).orElseThrow();
        assertEquals(0, gate.getMaxHigh());
        assertEquals(50, gate.getMaxScore());

        Summary summary = scan(gated, SOURCES);
        // ScanGate.check runs on the client. The two critical issues of SOURCES exceed maxHigh 0,
        // and the message gives the numbers.
        SecurityGateException breach = assertThrows(SecurityGateException.class, () -> gate.check(summary));
        assertTrue(breach.getMessage().contains("2 > 0"));
        assertTrue(client.gate().getProjectGate(shared.getId()).isEmpty());
    }

    @Test
    void resourceDetailsGiveTheUploadedSource() {
        Resource db = client.resources().details(new Resource(shared.getId(), "src/Db.java")).orElseThrow();
        // The source comes back exactly as zipped; an unknown path gives an empty result.
        assertEquals(DB, db.getSource());
        assertTrue(client.resources().details(new Resource(shared.getId(), "src/None.java")).isEmpty());
    }

    @Test
    void auditCenterServesItsFiles() throws IOException {
        AuditCenterService audit = client.auditCenter();
        // Version and changelog are the texts of the two files written in start().
        assertEquals("4.2.0", audit.version());
        assertEquals("4.2.0: faster start", audit.changlog());

        File linux = tmp.resolve("ac-linux.zip").toFile();
        // linux selects audit-center-linux.zip; an unknown platform such as plan9 creates no file.
        audit.download(linux, "linux");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(linux.toPath()));
        File plan9 = tmp.resolve("ac-plan9.zip").toFile();
        audit.download(plan9, "plan9");
        assertFalse(plan9.exists());
        File update = tmp.resolve("update.zip").toFile();
        // The update site gives back the bytes of update-site.zip.
        audit.downloadUpdateSite(update);
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(update.toPath()));
    }
}
