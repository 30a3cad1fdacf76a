/*
 * Drives one scanner run against the Dalvevia server: builds a REST client from the properties,
 * resolves the group and project, then either runs a query and prints grep-style matches or wipes
 * a target directory, relocates compile commands, zips and uploads the sources and requests a
 * scan. Query mode is fixed at construction by a non-null query and hides most informational
 * logging. The client field is set by launch(DalveviaRestClient) and read by findGroup and
 * getScanGate, so those run only after it. When waiting is enabled, progress goes through a
 * ProgressReporter, the summary is printed and checked against a gate merged from the server
 * default and an override. Rejection, a gate failure or any runtime error inside execute ends the
 * JVM with status 1.
 */
package com.dalvevia.scanner.scan;

import com.dalvevia.compilecommands.AbstractCompileCommand;
import com.dalvevia.compilecommands.Relocator;
import com.dalvevia.scanner.api.DalveviaRestClient;
import com.dalvevia.scanner.api.gates.ScanGate;
import com.dalvevia.scanner.api.group.Group;
import com.dalvevia.scanner.api.project.Project;
import com.dalvevia.scanner.api.project.ProjectService;
import com.dalvevia.scanner.api.project.QueryResults;
import com.dalvevia.scanner.api.project.Summary;
import com.dalvevia.scanner.api.project.UploadProjectRequest;
import com.dalvevia.scanner.api.scm.UploadedCode;
import com.dalvevia.scanner.api.scm.UploadedFile;
import com.dalvevia.scanner.utils.Counter;
import com.dalvevia.scanner.utils.Trend;

import io.reactivex.Notification;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import org.slf4j.Logger;

public class YagScannerLauncher {
    private final IScannerProperties properties;
    /**
     * Set by launch(DalveviaRestClient); findGroup and getScanGate read it, so they must not run
     * before that call.
     */
    private DalveviaRestClient client;

    private final Logger logger;

    /**
     * True when a query is configured; the run then prints query results instead of zipping,
     * uploading and scanning.
     */
    private final boolean querying;

    /**
     * Logs progress only when the done or expected task count differs from the last logged status;
     * e.g. polls of 3/10, 3/10, 4/10 log two lines.
     */
    private static final class ProgressReporter implements Consumer<Notification<ScanStatus>> {
        private ScanStatus previousStatus;
        private final Logger logger;

        ProgressReporter(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void accept(Notification<ScanStatus> notification) throws Exception {
            // The value is null for error and completion notifications, but it is dereferenced
            // only after isOnNext has short-circuited the check.
            ScanStatus status = notification.getValue();
            if (notification.isOnNext() && (previousStatus == null ||
                    status.getTasksDone() != previousStatus.getTasksDone()
                    || status.getExpectedAmountOfTasks() != previousStatus.getExpectedAmountOfTasks())) {
                // previousStatus moves only when a line is logged, so comparisons are always
                // against the last printed counts.
                previousStatus = status;
                logger.info("Progress: " + status.getTasksDone() + "/" + status.getExpectedAmountOfTasks());
            } else {
                // Completion notifications fall through here and log nothing.
                if (notification.isOnError()) {
                    logger.warn("Error while scanning project: " + notification.getError());
                }
            }
        }
    }

    public YagScannerLauncher(IScannerProperties properties, Logger logger) {
        super();
        this.properties = properties;
        this.logger = logger;
        // Query mode is decided once; later changes to the properties' query do not switch it.
        this.querying = this.properties.getQuery() != null;
    }

    public void launch() throws ConnectException {
        if (!querying) {
            logger.info("################# Dalvevia Scan Configuration #################");
            logger.info("Scanned directory: {}", properties.getPath());
            printConfiguration();
            logger.info("################# Dalvevia Scan ###############################");
            logger.info("Connecting to Dalvevia Scan Service at " + properties.getServerUrl());
        }

        // This local client shadows the field; launch(client) below is what stores it in the
        // field.
        @SuppressWarnings("deprecation")
        DalveviaRestClient client = DalveviaRestClient.Builder.newBuilder()
                .url(properties.getServerUrl())
                .credentials(properties.getUsername(), properties.getPassword())
                .proxy(properties.getProxy())
                .proxyCredentials(properties.getProxyUser(), properties.getProxyPassword())
                .trustAll(false)
                .build();
        launch(client);
    }

    private void printConfiguration() {
        for (Map.Entry<String, String> e : properties.getProperties().entrySet()) {
            // Only keys starting with "dalvevia" are printed, and any key mentioning a password or
            // username is hidden.
            if (e.getKey().startsWith("dalvevia")
                    && !(e.getKey().contains("password") || e.getKey().contains("username"))) {
                logger.info(e.getKey() + "=" + e.getValue());
            }
        }
    }

    /**
     * Stores the client before buildScanRequest because findGroup uses the field; exceptions from
     * buildScanRequest are not inside execute's handler, so they reach the caller instead of
     * exiting.
     */
    public void launch(DalveviaRestClient client) {
        this.client = client;
        ScanRequest request = buildScanRequest();
        execute(request);
    }

    /**
     * Either queries or uploads and scans; RuntimeExceptions thrown anywhere inside the try end in
     * the handler at the bottom, which exits with status 1.
     */
    private void execute(ScanRequest request) {
        try {
            // The IllegalStateException from a missing .class file is a RuntimeException, so it
            // reaches the outer handler and stops the run before any server call.
            if (!properties.isIgnoringBinaries()) {
                checkBinaries();
            }

            Project projectModel = null;
            String query = properties.getQuery();
            Project project = new Project(request.getProjectName());
            project.setGroupId(request.getGroupId());
            if (!querying) {
                logger.info("Get/Create Scan Project '" + request.getProjectName() + "'");
            }
            ProjectService api = client.project();
            // The project returned by the server is the one used afterwards, since its id is
            // needed for upload, scan and gate lookup.
            projectModel = api.getOrCreate(project);
            if (querying) {
                QueryResults found = api.query(projectModel, query);
                printQueryResults(found);
            } else {

                // The target directory is emptied and recreated on every run; it holds the zip
                // from getTmpZipPath.
                Path targetPath = Relocator.getTargetPath(properties.getPath());
                try {
                    if (Files.exists(targetPath)) {
                        Files.walkFileTree(targetPath, new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                Files.delete(file);
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                                // Directories are deleted after their contents, and targetPath
                                // itself is deleted last, which is why mkdirs recreates it below.
                                Files.delete(dir);
                                return FileVisitResult.CONTINUE;
                            }
                        });
                    }
                    targetPath.toFile().mkdirs();
                } catch (IOException e) {
                    logger.error("Failed to cleanup directory {}", targetPath, e);
                    System.exit(1);
                }

                Collection<Path> cSourceFiles;
                // Relocation runs only when a list of compile commands paths is configured; the
                // source files it returns become extra zip resources.
                if (properties.getCompileCommandsPaths() != null) {
                    Task ccTask = new Task("compile_commands");
                    logger.info("Copying external resource to project directory and adapting compile_commands.json");
                    CompileCommandsRelocator ccRelocator = new CompileCommandsRelocator(properties.getPath(),
                            properties.getWhiteListFolders(), properties.isSendAllExternalHeaders());
                    cSourceFiles =
                            ccRelocator.relocateCompileCommands(new ArrayList<>(properties.getCompileCommandsPaths()));

                    // A HashSet makes each membership test during the project walk cheap.
                    checkCFiles(new HashSet<Path>(cSourceFiles));
                    logger.info("...... Done in " + ccTask.stop().duration());
                } else {
                    // Without compile commands, the zip holds only files matched by the included
                    // extensions.
                    cSourceFiles = Collections.emptyList();
                }

                Task zip = new Task("zip");
                // The zip lands in the freshly emptied target directory; SourceZipBuilder skips
                // the zip file itself if the walk reaches it.
                Path zipPath = getTmpZipPath();
                logger.info("Zipping Source Code to " + zipPath);
                new SourceZipBuilder(properties.getIncludedExtensions(), cSourceFiles).pack(properties.getPath(),
                        zipPath);
                logger.info("...... Done in " + zip.stop().duration());

                Task uploadTask = new Task("upload");
                // The size is read after pack has closed the zip, so it is the final archive size.
                String size = FileUtils.byteCountToDisplaySize(zipPath.toFile().length());
                logger.info("Uploading " + size);
                UploadedFile upload =
                        api.upload(new UploadProjectRequest(zipPath.toFile(), projectModel));
                api.scm(projectModel, new UploadedCode(upload));
                logger.info("...... Done in " + uploadTask.stop().duration());

                if (properties.isWaitCompletion()) {
                    api.setRefreshInMillis(500);
                    Consumer<? super Notification<ScanStatus>> statusListener = new ProgressReporter(logger);

                    // Retrieve the scan gate before executing the scan
                    ScanGate gate = getScanGate(api, projectModel);

                    Task scanTask = new Task("scan");
                    logger.info("Sending a new Scan Request");
                    final Summary summary;
                    try {
                        summary = api.scanWithResults(projectModel, statusListener);
                    } catch (RuntimeException e) {
                        logger.info("...... Done in " + scanTask.stop().duration());
                        throw e;
                    }

                    logger.info("...... Done in " + scanTask.stop().duration());
                    printSummary(summary);
                    // The summary is printed before the gate check, so the numbers are visible
                    // even when the gate fails and the JVM exits with status 1.
                    try {
                        gate.check(summary);
                    } catch (SecurityGateException e) {
                        logger.warn("Project does not match security gate");
                        System.exit(1);
                    }
                } else {
                    Task scanTask = new Task("scan");
                    logger.info("Sending a new Scan Request");
                    ScanStatus status = api.scan(projectModel);
                    logger.info("...... Done in " + scanTask.stop().duration());

                    // Only REJECTED fails the run; any other state counts as accepted, e.g. a
                    // message "quota" logs "Scan has been rejected: quota" and a null message logs
                    // no suffix.
                    if (status.getState() != ScanStatus.State.REJECTED) {
                        logger.info("Scan has been accepted");
                    } else {
                        String cause = status.getMessage() != null ? ": " + status.getMessage() : "";
                        logger.warn("Scan has been rejected" + cause);
                        System.exit(1);
                    }
                }
            }
        } catch (RuntimeException e) {
            logger.debug("Error:", e);
            System.err.println(e.getMessage());
            System.exit(1);
        }

    }

    /**
     * Uses the override as is when all four limits are non-negative; otherwise downloads the
     * project's gate, or a new ScanGate if there is none, and lets each non-negative override
     * limit replace its counterpart. A negative limit means keep the server value; e.g. override
     * maxHigh=0 with the others -1 yields the server gate with maxHigh set to 0. A null override
     * always leads to the download.
     */
    private ScanGate getScanGate(ProjectService api, Project project) {
        ScanGate override = properties.getScanGateOverride();
        if (override != null && override.getMaxHigh() >= 0 && override.getMaxLow() >= 0
                && override.getMaxModerate() >= 0 && override.getMaxScore() >= 0) {
            return override;
        }
        Task gateRetrievalTask = new Task("scan gate download");
        logger.info("Retrieving project's default scan gate");
        Optional<ScanGate> scanGateOpt = client.gate().getProjectGate(project.getId());
        ScanGate scanGate = scanGateOpt.isPresent() ? scanGateOpt.get() : new ScanGate();
        logger.info("...... Done in " + gateRetrievalTask.stop().duration());

        if (override != null) {
            if (override.getMaxScore() >= 0) {
                scanGate.setMaxScore(override.getMaxScore());
            }
            if (override.getMaxHigh() >= 0) {
                scanGate.setMaxHigh(override.getMaxHigh());
            }
            if (override.getMaxModerate() >= 0) {
                scanGate.setMaxModerate(override.getMaxModerate());
            }
            if (override.getMaxLow() >= 0) {
                scanGate.setMaxLow(override.getMaxLow());
            }
        }

        return scanGate;
    }

    /**
     * Writes to standard output rather than the logger: a match count line, then each entry in
     * grep form.
     */
    private void printQueryResults(QueryResults found) {
        System.out.println("Found " + found.getEntries().size() + " matches\n");

        for (QueryResults.QueryEntry entry : found.getEntries()) {
            System.out.print(grepOutputFormat(entry));
        }
    }

    private String grepOutputFormat(QueryResults.QueryEntry entry) {
        String file = entry.getFile();
        String[] lines = entry.getSourceCode().split("\r\n|\r|\n");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            int line = entry.getLine() + i;
            String end;
            if (i == 0) {
                end = ":" + line + ":";
            } else {
                end = "-" + line + "-";
            }

            sb.append(file).append(end).append("  ").append(lines[i]).append("\n");
        }
        return sb.toString();
    }

    private void printSummary(Summary summary) {
        logger.info("Project '" + summary.getProject().getName() + "' scanned successfully");
        logger.info("Scan summary:");
        logger.info("- score: " + toString(summary.getRisk()));
        logger.info("- vulnerabilities:");
        logger.info("  - high: " + toString(summary.getCritical()));
        logger.info("  - medium: " + toString(summary.getMajor()));
        logger.info("  - low: " + toString(summary.getMinor()));
        logger.info("- detected false positives: " + summary.getDetectedFalsePositives());
        logger.info("- project size (lines of code): " + toString(summary.getLocs()));
    }

    /**
     * Renders a value with its trend, e.g. 42 with INC becomes "42 (increasing)".
     */
    private String toString(Counter<Integer> counter) {
        return counter.getValue() + trendToString(counter.getTrend());
    }

    /**
     * Any trend other than INC or DEC, including null, adds nothing.
     */
    private String trendToString(Trend trend) {
        if (trend == Trend.INC) {
            return " (increasing)";
        } else if (trend == Trend.DEC) {
            return " (decreasing)";
        }

        return "";
    }

    /**
     * Warns about files with C or C++ extensions under the project that are not among the
     * relocated sources and so will not be uploaded. The target directory is skipped, and names
     * are sorted relative paths. A file counts as uploaded only if its Path equals one returned by
     * the relocator in the same form the walk produces. An IOException is logged at info level and
     * the scan continues.
     */
    private void checkCFiles(Set<Path> cSourceFiles) {
        HashSet<String> cLikeExtensions =
                Sets.newHashSet(Iterables.concat(AbstractCompileCommand.C_EXTENSIONS, AbstractCompileCommand.CPP_EXTENSIONS));
        try {
            Path projectPath = properties.getPath();
            Path ignorePath = Relocator.getTargetPath(projectPath);
            ArrayList<String> notUploadedFiles = new ArrayList<>();
            Files.walkFileTree(projectPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (dir.equals(ignorePath)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Holds the whole file name; the extension is taken from it on the next line.
                    String fileExt = file.getFileName().toString();
                    if (cLikeExtensions.contains(FilenameUtils.getExtension(fileExt))
                            && !cSourceFiles.contains(file)) {
                        notUploadedFiles.add(projectPath.relativize(file).toString());
                    }

                    return FileVisitResult.CONTINUE;
                }

            });

            if (!notUploadedFiles.isEmpty()) {
                notUploadedFiles.sort(Comparator.naturalOrder());
                StringBuilder msg = new StringBuilder();
                msg.append(
                        "Some files that look like C or C++ files are not included in the uploaded files (not referenced in the compile_commands.json files, nor in source files for header files)\n");

                notUploadedFiles.forEach(s -> msg.append("  - ").append(s).append("\n"));
                logger.warn(msg.toString());
            }
        } catch (IOException e) {
            String msg =
                    "An exception occurred while looking for potential C/C++ source files that would not be uploaded";
            logger.info(msg, e);
        }

    }

    /**
     * Throws IllegalStateException when no .class file exists anywhere under the project path,
     * including when a walk error occurs.
     */
    private void checkBinaries() {
        try {
            HasClassFileVisitor hasClassFileVisitor = new HasClassFileVisitor();
            Files.walkFileTree(properties.getPath(), hasClassFileVisitor);
            if (!hasClassFileVisitor.hasClass) {
                noBinaries();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to walk into directory", e);
        }
    }


    private void noBinaries() {
        throw new IllegalStateException(
                "No .class found into the output directory, some SAST expect that to work correctly. Please, compile the project before or ignore this using 'dalvevia.binaries.ignore=true''");
    }

    /**
     * Detects any file whose name matches *.class and stops the walk afterwards.
     */
    private static class HasClassFileVisitor extends SimpleFileVisitor<Path> {

        private boolean hasClass;
        private final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:*.{class}");

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            if (matcher.matches(file.getFileName())) {
                // The walk is only stopped at the next postVisitDirectory, so the remaining files
                // of the current directory are still visited.
                hasClass = true;
            }
            return super.visitFile(file, attrs);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            if (hasClass) {
                return FileVisitResult.TERMINATE;
            }
            return super.postVisitDirectory(dir, exc);
        }

    }


    /**
     * A missing group throws IllegalStateException; the request carries the configured project
     * name and the group's server id.
     */
    private ScanRequest buildScanRequest() {
        Optional<Group> group = findGroup();
        if (!group.isPresent()) {
            throw new IllegalStateException("Unable to find the user's group");
        }
        String projectName = properties.getProjectName();
        if (!querying) {
            logger.info(
                    "Project '" + projectName + "' will be scanned into the group '" + group.get().getName() + "'");
        }

        return new ScanRequest(properties.getProjectName(), group.get().getId());
    }

    /**
     * A non-empty group name is looked up by name on the server with no fallback if not found; a
     * null or "" name falls back to the first group the server lists, or empty when it lists none.
     */
    private Optional<Group> findGroup() {
        String groupNameFromProperties = properties.getGroupName();
        if (!StringUtils.isEmpty(groupNameFromProperties)) {
            return client.group().find(groupNameFromProperties);
        }
        // Without a configured group name, use the first available group.
        List<Group> groups = client.group().groups();
        if (groups.size() > 0) {
            return Optional.of(groups.get(0));
        }
        return Optional.empty();
    }

    /**
     * Names the zip after the scanned directory, e.g. "/work/app" gives "app.zip" inside the
     * target path, creating that directory if needed.
     */
    private Path getTmpZipPath() {
        Path path = properties.getPath();
        String fileName = path.getFileName().toString();
        Path target = Relocator.getTargetPath(path);
        target.toFile().mkdirs();
        return target.resolve(fileName + ".zip");
    }

    /**
     * Wall-clock timer for one step; stop must be called before duration, since stop is 0 until
     * then.
     */
    private static class Task {
        private final String name;
        private final long start;
        private long stop;

        public Task(String name) {
            this.name = name;
            this.start = System.currentTimeMillis();
        }

        public Task stop() {
            this.stop = System.currentTimeMillis();
            return this;
        }

        public String duration() {
            long durationMillis = stop - start;
            // Under one minute the "S" pattern puts the whole span in milliseconds, e.g. 1500
            // gives "1500 ms"; from 60000 on, e.g. 83500 gives "1m23.500s".
            if (durationMillis < (60 * 1_000)) {
                return DurationFormatUtils.formatDuration(durationMillis, "S") + " ms";
            } else {
                return DurationFormatUtils.formatDuration(durationMillis, "m'm's.S's'");
            }
        }

        @Override
        public String toString() {
            return "Task [name=" + name + ", start=" + start + ", stop=" + stop + "]";
        }


    }
}
