package com.dalvevia.compilecommands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The commands of a set of compile_commands.json files, by file; generated header commands are
 * added to it under the file of their includer's command.
 */
public class CompileCommandsCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(CompileCommandsCache.class);

    /**
     * A command read from an entry of a compile_commands.json.
     */
    private static final class JsonCompileCommand extends AbstractCompileCommand {

        private JsonCompileCommand(Path directory, Path file, List<String> arguments) {
            super(directory, file, arguments);
        }

        /**
         * A relative (or missing) "directory" is taken against the folder of ccFile and a relative
         * "file" against the directory; a non-empty "arguments" wins over "command".
         *
         * @throws IllegalArgumentException when the entry has no file, no command, or a bad path
         */
        static JsonCompileCommand of(Path ccFile, CompileCommandDTO entry) {
            Preconditions.checkArgument(entry.getFile() != null, "no \"file\"");
            // A relative ccFile is taken against the working directory of the JVM.
            Path ccFolder = ccFile.toAbsolutePath().getParent();
            // An absolute "directory" is kept as is. E.g. ccFile /p/build/compile_commands.json
            // with directory ".." and file "src/a.c" gives /p/src/a.c once normalized.
            Path directory = entry.getDirectory() == null ? ccFolder : ccFolder.resolve(entry.getDirectory());
            List<String> arguments = entry.getArguments();
            // An empty "arguments" with no "command" stays an empty list and passes the checks
            // below; the command then has no compiler.
            if ((arguments == null || arguments.isEmpty()) && entry.getCommand() != null) {
                arguments = AbstractCompileCommand.Argument.split(entry.getCommand());
            }
            Preconditions.checkArgument(arguments != null, "neither \"command\" nor \"arguments\"");
            // Checked here so that a null becomes a skipped entry: Argument would throw
            // NullPointerException, which the loop does not catch.
            Preconditions.checkArgument(!arguments.contains(null), "null in \"arguments\"");
            // InvalidPathException from either resolve is an IllegalArgumentException, so a bad
            // path also just skips the entry.
            return new JsonCompileCommand(directory, directory.resolve(entry.getFile()), arguments);
        }
    }

    /**
     * Gson instances are thread-safe, so one serves parallel loads.
     */
    private static final Gson GSON = new Gson();

    private final Path projectRoot;
    private final Optional<List<Path>> ccFiles;
    /**
     * Concurrent because files are loaded in parallel; each list is a plain ArrayList, changed by
     * one thread at a time.
     */
    private final Map<Path, List<AbstractCompileCommand>> contents = new ConcurrentHashMap<>();

    /**
     * @param ccFiles when present, the compile_commands.json files served, in the order in which
     *        they are gone through; when absent, every loaded file, in path order
     */
    public CompileCommandsCache(Path projectRoot, Optional<List<Path>> ccFiles) {
        this.projectRoot = projectRoot;
        this.ccFiles = ccFiles;
    }

    /**
     * Reads the commands of ccFile; safe to call from parallel threads for distinct files. A file
     * that cannot be read or parsed is logged and holds no command; a bad entry is logged and
     * skipped.
     */
    public void loadCompileCommand(Path ccFile) {
        List<CompileCommandDTO> entries;
        try (Reader in = Files.newBufferedReader(ccFile, StandardCharsets.UTF_8)) {
            entries = GSON.fromJson(in, new TypeToken<List<CompileCommandDTO>>() {}.getType());
        } catch (IOException | JsonParseException e) {
            LOGGER.warn("Cannot read {}: {}. Ignoring it...", ccFile, e.getMessage());
            entries = null;
        }
        List<AbstractCompileCommand> commands = new ArrayList<>();
        // A JSON null document gives null, taken as no entries.
        for (CompileCommandDTO entry : entries == null ? List.<CompileCommandDTO>of() : entries) {
            // A null element of the array is skipped without a warning.
            if (entry == null) {
                continue;
            }
            try {
                commands.add(JsonCompileCommand.of(ccFile, entry));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Ignoring an entry of {} (file {}): {}", ccFile, entry.getFile(), e.getMessage());
            }
        }
        // Replaces any earlier commands of ccFile, header commands added under it included.
        contents.put(ccFile, commands);
    }

    /**
     * Drops, with a warning, the commands whose file is not a regular file.
     */
    public void removeNonExistingFile() {
        for (Map.Entry<Path, List<AbstractCompileCommand>> content : contents.entrySet()) {
            content.getValue().removeIf(command -> {
                // isRegularFile follows links; a folder counts as missing.
                boolean missing = !Files.isRegularFile(command.getFile());
                if (missing) {
                    LOGGER.warn("File {} of {} does not exist. Ignoring its compile command...",
                            display(command.getFile()), display(content.getKey()));
                }
                return missing;
            });
        }
    }

    /**
     * The files that have a command, in the order of the compile_commands.json files and of their
     * entries.
     */
    public Set<Path> getKnownSources() {
        // get never returns null here, since getCompileCommandsFiles keeps only loaded files. The
        // set keeps the first occurrence of a file named by several commands.
        return getCompileCommandsFiles().stream()
                .flatMap(ccFile -> contents.get(ccFile).stream())
                .map(AbstractCompileCommand::getFile)
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * The commands of ccFile, empty when it was not loaded; a read-only view.
     */
    public List<AbstractCompileCommand> getFileContent(Path ccFile) {
        // A view of the live list: commands added later show through, and adding while a caller
        // goes through it may throw ConcurrentModificationException.
        return Collections.unmodifiableList(contents.getOrDefault(ccFile, List.of()));
    }

    /**
     * The loaded compile_commands.json files, in the order given at construction, or else in path
     * order.
     */
    List<Path> getCompileCommandsFiles() {
        if (ccFiles.isPresent()) {
            // Repeated paths are served once, listed files never loaded are skipped, and loaded
            // files not listed are not served.
            return ccFiles.get().stream().distinct().filter(contents::containsKey)
                    .collect(ImmutableList.toImmutableList());
        }
        return contents.keySet().stream().sorted().collect(ImmutableList.toImmutableList());
    }

    /**
     * Adds command to the commands of ccFile; not to be called while ccFile is being loaded or
     * gone through.
     */
    void addCompileCommand(Path ccFile, AbstractCompileCommand command) {
        // A ccFile that was never loaded gets an entry here and is served from then on, when
        // listed or when no list was given.
        contents.computeIfAbsent(ccFile, f -> new ArrayList<>()).add(command);
    }

    /**
     * path relative to the project root when inside it, for shorter messages.
     */
    private Path display(Path path) {
        // startsWith compares whole names, so /p2/a is not inside /p.
        return path.startsWith(projectRoot) ? projectRoot.relativize(path) : path;
    }
}
