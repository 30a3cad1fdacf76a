/*
 * Command-line entry point that parses the options and the directory argument with picocli, turns
 * them into a CommandLineScannerProperties and hands that to YagScannerLauncher. main installs a
 * custom parse-error handler and lets RunLast invoke call(), which optionally prints the included
 * extensions and then builds the properties and launches the scan. buildScannerProperties resolves
 * the project path, writes the option values as keyed properties before merging in the environment
 * and user global configuration, and derives the extension, compile-commands and allowed-folder
 * lists through the private helpers. picocli sets the option fields before call() runs, and the
 * helpers read those fields directly.
 */
package com.dalvevia.scanner.cli;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.dalvevia.scanner.api.gates.ScanGate;
import com.dalvevia.scanner.scan.Configuration;
import com.dalvevia.scanner.scan.IScannerProperties;
import com.dalvevia.scanner.scan.YagScannerLauncher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.DefaultExceptionHandler;
import picocli.CommandLine.Help.Ansi;
import picocli.CommandLine.MissingParameterException;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.RunLast;

// @formatter:off

@Command(description = "Submit the scan of a directory on a remote Dalvevia Scan Service. Username, password, proxy configuration "
        + "and default group can be set in .dalvevia/scanner-configuration.json of the home directory.", footer = "Copyright(c) Dalvevia 2021", name = "yag-scanner",
        mixinStandardHelpOptions = true, version = "yag-scanner " + DalveviaScannerCli.VERSION, descriptionHeading = "%n@|bold,underline Description|@:%n%n",
        parameterListHeading = "%n@|bold,underline Parameters|@:%n", optionListHeading = "%n@|bold,underline Options|@:%n", sortOptions = false)
// @formatter:on
public class DalveviaScannerCli implements Callable<Void> {
    /**
     * The extensions of the C and C++ files.
     */
    private static final ImmutableSet<String> C_CPP_FILE_EXTENSIONS = ImmutableSet.of("c", "i", "ii", "cpp", "h", "cxx", "cc", "hpp", "cp", "CPP", "c++", "C", "hh", "H");

    public static final String VERSION = "1.5.2";

    private final Logger logger = LoggerFactory.getLogger(DalveviaScannerCli.class);

    @Option(names = {"-s", "--server"}, description = "URL of the Dalvevia Scan Service  (default: https://scan.scanservice.example)")
    private String url;

    @Option(names = {"-n", "--name"}, description = "Scanned project name (default: current directory name)")
    private String projectName;

    @Option(names = {"-u", "--username"}, description = "Username")
    private String username;

    /**
     * Because the option is interactive, picocli prompts for the value on the console, so the
     * password need not appear on the command line.
     */
    @Option(names = {"-p", "--password"}, description = "Password", interactive = true)
    private String password;

    @Option(names = {"-t", "--token"}, description = "Personal Access Token to be used instead of username and password")
    private String token;

    /**
     * With arity 0..1 and interactive, the group can be given inline or, when the flag is passed
     * bare, entered at a prompt.
     */
    @Option(names = {"-g", "--group"}, description = "Group name  (default: first group of the user)", interactive = true, arity = "0..1")
    private String group;

    @Option(names = {"-ph", "--proxy-host"}, description = "Proxy host (e.g.: 192.168.0.10, proxy.localdomain)")
    private String proxyHost;

    @Option(names = {"-pp", "--proxy-port"}, description = "Proxy port (default: 80)")
    private String proxyPort;

    @Option(names = {"-pu", "--proxy-username"}, description = "Username for proxy authentication")
    private String proxyUser;

    @Option(names = {"-ppw", "--proxy-password"}, description = "Password for proxy authentication", interactive = true)
    private String proxyPassword;

    @Option(names = {"-w", "--wait-for-completion"}, description = {
            "Wait for scan completion on the Dalvevia Scan Service and return a non-zero status if the result of the scan does not meet "
                    + "the security gate definition, if any",
            "The security gate may be defined on the Dalvevia Scan Service but also overridden using "
                    + "@|yellow --sg-score|@, @|yellow --sg-high|@, @|yellow --sg-medium|@ and @|yellow --sg-low|@ options" })
    private boolean waitCompletion;

    /**
     * A default of -1 marks the option as not given; buildScannerProperties creates a gate
     * override only when at least one of the four gate options differs from -1.
     */
    @Option(names = "--sg-risk", defaultValue = "-1", description = {
            "Maximum security risk the project must respect to pass the security gate. Overrides the server definition, if any.",
            "Only valid if option @|yellow --wait-for-completion|@ is also provided" })
    private int maxRisk;

    @Option(names = "--sg-high", defaultValue = "-1", description = {
            "Maximum number of high vulnerabilities the project can have to pass the security gate. Overrides the server definition, if any.",
            "Only valid if option @|yellow --wait-for-completion|@ is also provided" })
    private int maxHigh;

    @Option(names = "--sg-medium", defaultValue = "-1", description = {
            "Maximum number of medium vulnerabilities the project can have to pass the security gate. Overrides the server definition, if any.",
            "Only valid if option @|yellow --wait-for-completion|@ is also provided" })
    private int maxMedium;

    @Option(names = "--sg-low", defaultValue = "-1", description = {
            "Maximum number of low vulnerabilities the project can have to pass the security gate. Overrides the server definition, if any.",
            "Only valid if option @|yellow --wait-for-completion|@ is also provided" })
    private int maxLow;

    /**
     * Each occurrence adds one entry, and each entry may itself hold a comma-separated list that
     * getIncludedExtensions splits.
     */
    @Option(names = "--extensions", description = {
            "Extensions of files that should be included. You may specified this option several times and provide comma separated lists of extensions.",
            "Some common extensions are included by default and you may add your own extension, for example because the project to analyse " +
                    "uses uncommon extension (e.g., .javascript for JS files)" })
    private List<String> includedExtensions;

    @Option(names = "--print-extensions",
            description = "Print extensions of files that will be archived and sent to the server (unless stored in a folder starting with '.').")
    private boolean printIncludedExtensions;

    /**
     * Relative paths are later resolved against the working directory, and files outside the
     * project root are dropped with a warning.
     */
    @Option(names = { "-cc", "--compile-commands" }, paramLabel = "path", description = {
            "Path to the compile_commands.json file.", "This option may be specified several times if there are several files.",
            "All necessary compile_commands.json files should be specified.",
            "These files are required for C/C++ projects. If none are specified, they may be searched for in the "
                    + "project folder depending on @|yellow --search-compile-commands|@." })
    private List<File> compileCommands;

    /**
     * Arity 1 requires an explicit true or false value after the flag, rather than treating the
     * bare flag as true.
     */
    @Option(names = "--search-compile-commands", paramLabel = "true|false", arity = "1", defaultValue = "true", description = {
            "Specify if compile_commands.json file should be searched for in the project folder (recursively) if none are specified using"
                    + " @|yellow --compile-commands|@.",
            "This option is true by default, but ignored if @|yellow --compile-commands|@ is also provided.",
            "The compile_commands.json files are required for C/C++ projects." })
    private boolean searchCompileCommands;

    @Option(names = "--send-all-external-headers", paramLabel = "true|false", arity = "1", defaultValue = "false", description = {
            "If set to true, then all folders explicitly or implicity on the include path should be sent (if allowed, see @|yellow --allow-access|@)."
                    + " If set to false, then only the files that have been detected as used by the project are sent.",
            "The default value is false.",
            "This option can be usefull if the automatic detection fails to detect that some files are used by the project: "
                    + "any folder outside the project but explicity referenced in the compile_command.json file (for example with -I) would be "
                    + "copied and sent along the project to the server." })
    private boolean sendAllExternalHeaders;

    @Option(names = { "-a", "--allow-access" }, paramLabel = "path", description = {
            "Allow this program to send resources (for example C/C++ header files) referenced in the project (for example in compile_commands.json) to "
                    + "the scan server if at the given path or in a sub-folder of the given path.",
            "This option may be specified multiple time to allow several paths. If this option is not specified then only /usr/include and /usr/local/include are allowed." })
    private List<File> whiteListFolder;

    @Option(names = { "-q", "--query" }, description = "Run a Dalvevia Query Language (YQL) query and print results")
    private String query;

    /**
     * Positional parameters are required by picocli by default, so omitting the directory raises
     * the MissingParameterException that main's handler checks for.
     */
    @Parameters(index = "0", description = "The directory to scan")
    private File directory;

    public static void main(String[] args) throws Exception {
        // AUTO lets picocli decide from the terminal whether to emit ANSI colors in help and error
        // output.
        Ansi ansi = Ansi.AUTO;

        DalveviaScannerCli cli = new DalveviaScannerCli();
        CommandLine cmd = new CommandLine(cli);
        // The handler makes --print-extensions usable on its own: the extensions are printed even
        // if parsing fails.
        DefaultExceptionHandler<List<Object>> exceptionHandler = new DefaultExceptionHandler<List<Object>>() {
            @Override
            public List<Object> handleParseException(ParameterException ex, String[] args) {
                // The printIncludedExtensions field was already bound by the time the error
                // surfaced, so the flag is visible here even though parsing failed.
                if (cli.printIncludedExtensions) {
                    cli.printIncludedExtensions(System.out);
                    // A missing directory is then treated as success, for example "yag-scanner
                    // --print-extensions" prints the list and exits with status 0.
                    if (ex instanceof MissingParameterException) {
                        System.exit(0);
                        // The return only satisfies the compiler, since System.exit does not
                        // return.
                        return null; // Unreachable;
                    }
                }
                // Any other parse error, or any error without --print-extensions, goes to
                // picocli's default reporting on stderr.
                return super.handleParseException(ex, args);
            }
        };
        // RunLast calls call() on the last command that was parsed, which here is this single
        // command.
        cmd.parseWithHandlers(new RunLast().useOut(System.out).useAnsi(ansi), exceptionHandler.useErr(System.err).useAnsi(ansi), args);
    }

    @Override
    public Void call() throws Exception {
        // Printing does not stop the run: the scan is still launched afterwards.
        if (printIncludedExtensions) {
            printIncludedExtensions(System.out);
        }

        YagScannerLauncher launcher = new YagScannerLauncher(buildScannerProperties(), logger);

        launcher.launch();

        return null;
    }

    /**
     * The order of the steps matters: the path is validated first because the properties
     * constructor demands an absolute normalized root, and command-line values are written before
     * the environment and user configuration are merged.
     */
    private IScannerProperties buildScannerProperties() {
        Path path;
        // All three branches produce an absolute normalized path, for example user.dir /home/a
        // with directory ../b gives /home/b, and /x/./y gives /x/y.
        if (directory == null) {
            path = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
        } else if (directory.isAbsolute()) {
            path = directory.toPath().normalize();
        } else {
            path = Paths.get(System.getProperty("user.dir")).toAbsolutePath().resolve(directory.toPath()).normalize();
        }

        if (!path.toFile().exists()) {
            // Fails before any property is built when the resolved path is missing, wrapping a
            // FileNotFoundException that names the path.
            throw new IllegalStateException(new FileNotFoundException(path.toString()));
        }

        // Giving both a token and a username is rejected; a token with a password is not checked
        // here.
        if (token != null && username != null) {
            throw new IllegalArgumentException("Personal Access Token and username cannot be both provided");
        }

        CommandLineScannerProperties properties = new CommandLineScannerProperties(path);
        // The token is written to both the username and password keys before the explicit username
        // and password, so the token's calls come first for those keys.
        properties.setPropertyIfEmpty("dalvevia.username", token);
        properties.setPropertyIfEmpty("dalvevia.password", token);
        properties.setPropertyIfEmpty("dalvevia.username", username);
        properties.setPropertyIfEmpty("dalvevia.password", password);
        properties.setPropertyIfEmpty("dalvevia.url", url);
        properties.setPropertyIfEmpty("dalvevia.group", group);
        properties.setPropertyIfEmpty("dalvevia.proxyHost", proxyHost);
        properties.setPropertyIfEmpty("dalvevia.proxyPort", proxyPort);
        properties.setPropertyIfEmpty("dalvevia.proxyUser", proxyUser);
        properties.setPropertyIfEmpty("dalvevia.proxyPassword", proxyPassword);
        properties.setPropertyIfEmpty("dalvevia.query", query);

        String pname = projectName;
        if (pname == null) {
            // Defaults the project name to the last path element, for example /home/a/proj gives
            // proj.
            pname = path.getFileName().toString();
        }

        properties.setPropertyIfEmpty("dalvevia.projectName", pname);
        properties.setIncludedExtensions(getIncludedExtensions());
        properties.setCompileCommandsPath(getCompileCommandsPaths(path));
        properties.setWhiteListFolders(getWhiteListFolders());
        properties.setSendAllExternalHeaders(sendAllExternalHeaders);

        properties.setWaitCompletion(waitCompletion);

        // Example: --sg-high 0 alone builds a gate with maxHigh 0 and the other limits left at -1.
        // The override is set whether or not --wait-for-completion was given.
        if (maxRisk != -1 || maxHigh != -1 || maxMedium != -1 || maxLow != -1) {
            ScanGate scanGateOverride = new ScanGate();
            scanGateOverride.setMaxScore(maxRisk);
            scanGateOverride.setMaxHigh(maxHigh);
            // The medium limit is stored through setMaxModerate.
            scanGateOverride.setMaxModerate(maxMedium);
            scanGateOverride.setMaxLow(maxLow);
            properties.setScanGateOverride(scanGateOverride);
        }

        // The environment configuration is merged before the user global configuration, and both
        // are merged after every command-line value.
        properties.setPropertiesIfEmpty(Configuration.environmentConfiguration());
        properties.setPropertiesIfEmpty(Configuration.userGlobalConfiguration());

        return properties;
    }

    /**
     * The explicit list wins whenever it is non-empty; otherwise the project is searched only if
     * searchCompileCommands is true, and with the search off an empty list is returned without any
     * warning.
     */
    private ImmutableList<Path> getCompileCommandsPaths(Path projectRoot) {
        if (compileCommands != null && !compileCommands.isEmpty()) {
            ImmutableList.Builder<Path> builder = ImmutableList.builder();
            for (File ccCandidate: compileCommands) {
                if (!ccCandidate.canRead()) {
                    logger.warn("Cannot read file " + ccCandidate + ". Ignoring it...");
                } else if (!ccCandidate.toPath().toAbsolutePath().normalize().startsWith(projectRoot)) {
                    logger.warn("Compile commands file " + ccCandidate + " is not in project folder. Ignoring it...");
                } else {
                    builder.add(ccCandidate.toPath().toAbsolutePath().normalize());
                }
            }

            ImmutableList<Path> ccFiles = builder.build();
            // Ending with no usable file is only warned about, not treated as an error; the scan
            // goes ahead with an empty list.
            if (ccFiles.isEmpty() && hasCorCppFiles(projectRoot)) {
                logger.warn("The project seem to contains C or C++ files, but no valid compile_commands.json file.");
                logger.warn("A compile_commands.json file is mandatory to ensure proper interpretation of C/C++ source files.");
            }
            return ccFiles;
        } else if (searchCompileCommands) {
            ImmutableList.Builder<Path> builder = ImmutableList.builder();
            // Files.walk visits the root and every descendant recursively, and the stream is
            // closed by try-with-resources.
            try (Stream<Path> candidates = Files.walk(projectRoot)) {
                final Path ccName = Paths.get("compile_commands.json");
                // Path.endsWith compares path elements, so only a file name exactly equal to
                // compile_commands.json matches, not one merely ending in that text.
                candidates.filter(candidate -> candidate.getFileName().endsWith(ccName))
                        .filter(candidate -> Files.isRegularFile(candidate))
                        .filter(Files::isReadable)
                        .forEach(builder::add);
            } catch (IOException | UncheckedIOException e) {
                // Errors during the walk surface as IOException or UncheckedIOException; files
                // added before the failure stay in the builder and are still returned.
                logger.warn("An error occured while looking for compile_commands.json: some files may be missing.", e);
            }

            ImmutableList<Path> ccFiles =  builder.build();
            if (ccFiles.isEmpty() && hasCorCppFiles(projectRoot)) {
                logger.warn("The project seem to contains C or C++ files, but no valid compile_commands.json file.");
                logger.warn("A compile_commands.json file is mandatory to ensure proper interpretation of C/C++ source files.");
            }
            return ccFiles;
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Check if the project to upload contains C/C++ file.
     *
     * @param projectRoot the root of the project to upload.
     * @return <code>true</code> if the project contains at least one C or C++ file. <code>false</code> if no C or C++ files have been found or if an error occured while searching.
     */
    private boolean hasCorCppFiles(Path projectRoot) {
        // Walks the whole tree and stops at the first match through anyMatch.
        try (Stream<Path> paths = Files.walk(projectRoot)) {
            // getExtension returns the text after the last dot and matching is case-sensitive, so
            // Foo.H and a.cpp count, while a.CC and names without a dot do not.
            return paths.map(path -> FilenameUtils.getExtension(path.getFileName().toString()))
                    .anyMatch(C_CPP_FILE_EXTENSIONS::contains);
        } catch (IOException | UncheckedIOException e) {
            logger.warn("An error occured while looking for potential C/C++ files", e);
            // Any walk failure is reported as no C/C++ files, which suppresses the missing
            // compile_commands.json warnings.
            return false;
        }
    }

    /**
     * User folders replace the defaults entirely; they are made absolute against the working
     * directory but are not normalized.
     */
    private ImmutableList<Path> getWhiteListFolders() {
        if (whiteListFolder != null && !whiteListFolder.isEmpty()) {
            return ImmutableList.copyOf(whiteListFolder.stream()
                                                .map(folder -> folder.toPath().toAbsolutePath())
                                                .collect(Collectors.toList()));
        }

        // The defaults are /usr/include and /usr/local/include, each added only if it exists as a
        // directory, so the list may be empty.
        ImmutableList.Builder<Path> builder = ImmutableList.builder();

        Path usrPath = Paths.get("/usr/include");
        if (Files.isDirectory(usrPath)) {
            builder.add(usrPath);
        }

        Path usrLocalPath = Paths.get("/usr/local/include");
        if (Files.isDirectory(usrLocalPath)) {
            builder.add(usrLocalPath);
        }

        return builder.build();
    }

    /**
     * Merges the bundled default extensions with the user's; ImmutableSet drops duplicates and
     * keeps first-insertion order.
     */
    private Set<String> getIncludedExtensions() {
        ImmutableSet.Builder<String> extensions = ImmutableSet.builder();

        Splitter splitter = Splitter.on(',').trimResults();

        Properties properties = new Properties();
        // The defaults come from extensions.properties on the classpath. Only the property values
        // are used, each being a comma-separated list; the keys are ignored.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("extensions.properties")) {
            if (in == null) {
                // A missing resource or read failure only logs a warning, leaving just the
                // user-supplied extensions.
                logger.warn("Unable to load default zipped files extensions");
            } else {
                properties.load(in);

                for (Object value: properties.values()) {
                    for (String ext: splitter.split(value.toString())) {
                        extensions.add(ext);
                    }
                }
            }
        } catch (IOException e) {
            logger.warn("Unable to load default zipped files extensions", e);
        }

        if (includedExtensions != null) {
            for (String value: includedExtensions) {
                for (String ext: splitter.split(value)) {
                    // Keeps only the text after the last dot, so .javascript gives javascript,
                    // a.b.js gives js and ts stays ts.
                    extensions.add(ext.substring(ext.lastIndexOf('.') + 1));
                }
            }
        }

        return extensions.build();
    }

    /**
     * Rebuilds the set on each call, reloading the resource, and sorts it in natural String order,
     * so uppercase entries such as C come before lowercase ones.
     */
    protected void printIncludedExtensions(PrintStream out) {
        List<String> sortedCopy = Ordering.natural().sortedCopy(getIncludedExtensions());

        out.println(
                "Files with the following extensions will be considered for inclusion in the archive sent to the scanner:");
        out.print("  - ");
        // Joining with a newline plus the prefix puts each extension on its own "  - " bullet line
        // below the header.
        out.println(String.join("\n  - ", sortedCopy));
    }
}
