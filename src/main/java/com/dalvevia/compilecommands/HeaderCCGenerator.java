package com.dalvevia.compilecommands;

import com.dalvevia.compilecommands.AbstractCompileCommand.Language;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the headers the sources of a CompileCommandsCache include, directly or through other
 * headers, and gives each header of the project that has no command one derived from the command
 * of the source that reaches it.
 */
public class HeaderCCGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeaderCCGenerator.class);

    /**
     * An #include line with a quoted or bracketed name; "#include MACRO" and #include_next are not
     * followed. Lines in comments or in disabled #if blocks are followed too.
     */
    private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s*(?:\"([^\"]+)\"|<([^>]+)>)",
            Pattern.MULTILINE);

    /**
     * name is as written between the quotes or brackets; quoted decides whether the includer's
     * folder is searched.
     */
    private record Include(String name, boolean quoted) {
    }

    /**
     * Where a command looks for included files, in the compiler's order: the includer's folder
     * comes before quoteFolders for quoted names only.
     */
    private record SearchPath(List<Path> quoteFolders, List<Path> bracketFolders) {
    }

    /**
     * The command of a header, derived from the command of a source that includes it.
     */
    private static final class HeaderCompileCommand extends AbstractCompileCommand {

        private HeaderCompileCommand(Path directory, Path file, List<String> arguments) {
            super(directory, file, arguments);
        }

        /**
         * The arguments of includer's command with the header in place of the source and without
         * "-o"; "-x c" or "-x c++" is added after the compiler when the header would otherwise be
         * compiled in another language than the source, e.g. a .h reached from a .cpp by gcc.
         */
        static HeaderCompileCommand derive(AbstractCompileCommand includer, Path header) {
            List<String> arguments = new ArrayList<>();
            boolean sourceReplaced = false;
            List<AbstractCompileCommand.Argument> includerArguments = includer.getArguments();
            for (int i = 0; i < includerArguments.size(); i++) {
                String argument = includerArguments.get(i).toString();
                // A lone "-o" drops its value too, hence the extra i++.
                if (i > 0 && argument.equals("-o")) {
                    i++;
                } else if (i > 0 && argument.startsWith("-o")) {
                    continue;
                } else if (i > 0 && isPath(includer.getDirectory(), argument, includer.getFile())) {
                    arguments.add(header.toString());
                    sourceReplaced = true;
                } else {
                    arguments.add(argument);
                }
            }
            // A command that never names its source gets the header appended; one with no
            // arguments stays empty.
            if (!sourceReplaced && !arguments.isEmpty()) {
                arguments.add(header.toString());
            }
            HeaderCompileCommand command = new HeaderCompileCommand(includer.getDirectory(), header, arguments);
            // The language is first computed without -x. E.g. a.cpp under gcc is C++ but a.h under
            // gcc is C, so "-x c++" goes in at index 1 and the command is rebuilt.
            if (command.getLanguage() != includer.getLanguage() && !arguments.isEmpty()) {
                arguments.addAll(1, List.of("-x", includer.getLanguage() == Language.C ? "c" : "c++"));
                command = new HeaderCompileCommand(includer.getDirectory(), header, arguments);
            }
            return command;
        }

        private static boolean isPath(Path directory, String argument, Path file) {
            if (argument.startsWith("-")) {
                return false;
            }
            try {
                // Both sides are absolute and normalized, so "src/../a.c" against /p matches
                // /p/a.c.
                return directory.resolve(argument).normalize().equals(file);
            } catch (InvalidPathException e) {
                return false;
            }
        }
    }

    private final Path projectRoot;
    private final CompileCommandsCache ccCache;
    private final ISystemIncludesCache systemIncludes;
    /**
     * Written only by the sequential loop; keeps the order in which headers are first met.
     */
    private final Set<Path> externalIncludes = new LinkedHashSet<>();
    /**
     * The includes of each file, read once however many commands reach it.
     */
    private final LoadingCache<Path, ImmutableList<Include>> includesOfFile =
            CacheBuilder.newBuilder().build(CacheLoader.from(HeaderCCGenerator::readIncludes));
    /**
     * Whether a candidate path is a file; the same candidates come back for every command.
     */
    private final LoadingCache<Path, Boolean> isFile =
            CacheBuilder.newBuilder().build(CacheLoader.from(path -> Files.isRegularFile(path)));

    public HeaderCCGenerator(Path projectRoot, CompileCommandsCache ccCache, ISystemIncludesCache systemIncludes) {
        this.projectRoot = projectRoot;
        this.ccCache = ccCache;
        this.systemIncludes = systemIncludes;
    }

    /**
     * Follows the includes of the commands of sources, other than OTHER ones, with the include
     * folders of each command. A header inside the project that is not in sources gets a command
     * derived from the first command (in the order of the cache) that reaches it, added to the
     * cache under the same compile_commands.json; a header outside the project goes into
     * getExternalIncludes().
     */
    public void generateCompileCommands4Headers(Collection<Path> sources) {
        // Starts with the sources, so a header that is itself a source keeps its own command; add
        // then makes the first root that reaches a header its owner.
        Set<Path> withCommand = new HashSet<>(sources);
        List<Map.Entry<Path, AbstractCompileCommand>> roots = new ArrayList<>();
        for (Path ccFile : ccCache.getCompileCommandsFiles()) {
            for (AbstractCompileCommand command : ccCache.getFileContent(ccFile)) {
                // Roots are all collected before any header command is added, so no list is
                // changed while it is gone through.
                if (withCommand.contains(command.getFile()) && command.getLanguage() != Language.OTHER) {
                    roots.add(Map.entry(ccFile, command));
                }
            }
        }
        // Headers are found in parallel, but given commands in order, so that the result does
        // not depend on thread scheduling.
        List<List<Path>> reached = roots.parallelStream()
                .map(root -> reachedFiles(root.getValue()))
                .collect(Collectors.toList());
        // collect keeps the encounter order of the parallel stream, so reached.get(i) belongs to
        // roots.get(i).
        for (int i = 0; i < roots.size(); i++) {
            Path ccFile = roots.get(i).getKey();
            AbstractCompileCommand command = roots.get(i).getValue();
            for (Path header : reached.get(i)) {
                // A header outside the project goes here whether or not some command names it.
                if (!header.startsWith(projectRoot)) {
                    externalIncludes.add(header);
                } else if (withCommand.add(header)) {
                    // Added under the ccFile of the root, so the header is served with the
                    // commands of the same compile_commands.json.
                    ccCache.addCompileCommand(ccFile, HeaderCompileCommand.derive(command, header));
                }
            }
        }
    }

    /**
     * The headers outside the project that the sources reach, absolute and normalized.
     */
    public Set<Path> getExternalIncludes() {
        return Collections.unmodifiableSet(externalIncludes);
    }

    /**
     * The files command's file reaches through includes, breadth first, without the file itself.
     */
    private List<Path> reachedFiles(AbstractCompileCommand command) {
        SearchPath searchPath = searchPath(command);
        Set<Path> reached = new LinkedHashSet<>();
        Deque<Path> toRead = new ArrayDeque<>(List.of(command.getFile()));
        while (!toRead.isEmpty()) {
            Path current = toRead.poll();
            // The two Guava caches are thread-safe, so parallel walks share them and each file is
            // read once. reached.add is false for a file already met, so it is queued once per
            // walk and include cycles end.
            for (Include include : includesOfFile.getUnchecked(current)) {
                resolve(include, current, searchPath)
                        .filter(found -> !found.equals(command.getFile()) && reached.add(found))
                        .ifPresent(toRead::add);
            }
        }
        return new ArrayList<>(reached);
    }

    /**
     * As gcc: quoted names in the includer's folder, then in the -iquote folders; then all names
     * in the -I, -isystem, system and -idirafter folders.
     */
    private Optional<Path> resolve(Include include, Path includer, SearchPath searchPath) {
        List<Path> folders = new ArrayList<>();
        if (include.quoted()) {
            // The includer's own folder, so the same quoted name may find a different file under
            // each includer.
            folders.add(includer.getParent());
            folders.addAll(searchPath.quoteFolders());
        } else {
            folders.addAll(searchPath.bracketFolders());
        }
        for (Path folder : folders) {
            Optional<Path> found = lookup(folder, include.name());
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    private Optional<Path> lookup(Path folder, String name) {
        try {
            // normalize is by name only: "../x.h" from /p/inc gives /p/x.h, and such a name can
            // lead outside the project.
            Path candidate = folder.resolve(name).normalize();
            return isFile.getUnchecked(candidate) ? Optional.of(candidate) : Optional.empty();
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
    }

    /**
     * The include folders of command's options, glued ("-Iinc") or not ("-I inc"), relative ones
     * against its directory, followed by the system includes of its compiler.
     */
    private SearchPath searchPath(AbstractCompileCommand command) {
        List<Path> quote = new ArrayList<>();
        List<Path> bracket = new ArrayList<>();
        List<Path> system = new ArrayList<>();
        List<Path> after = new ArrayList<>();
        // Map.of has no fixed iteration order; the first key the argument starts with is taken, so
        // the result does not depend on the order only while no key is a prefix of another.
        Map<String, List<Path>> folderOptions = Map.of("-iquote", quote, "-isystem", system, "-idirafter", after,
                "-I", bracket);
        List<AbstractCompileCommand.Argument> arguments = command.getArguments();
        for (int i = 1; i < arguments.size(); i++) {
            String argument = arguments.get(i).toString();
            for (Map.Entry<String, List<Path>> option : folderOptions.entrySet()) {
                if (argument.startsWith(option.getKey())) {
                    String folder = argument.substring(option.getKey().length());
                    // "-I inc" takes the next argument. A bare "-I" at the end keeps "", which
                    // resolves to the command's directory.
                    if (folder.isEmpty() && i + 1 < arguments.size()) {
                        folder = arguments.get(++i).toString();
                    }
                    try {
                        // Relative folders are taken against the command's directory, not the
                        // working directory.
                        option.getValue().add(command.getDirectory().resolve(folder).normalize());
                    } catch (InvalidPathException e) {
                        LOGGER.debug("Ignoring include folder {}", folder);
                    }
                    break;
                }
            }
        }
        // One compiler run per compiler and language, shared by all commands.
        if (command.getCompiler() != null) {
            system.addAll(systemIncludes.getSystemIncludes(command.getLanguage(), command.getCompiler()));
        }
        // Resulting orders, as gcc: quote holds -iquote, -I, -isystem, system, -idirafter; bracket
        // holds the same without -iquote.
        bracket.addAll(system);
        bracket.addAll(after);
        quote.addAll(bracket);
        return new SearchPath(quote, bracket);
    }

    private static ImmutableList<Include> readIncludes(Path file) {
        String text;
        try {
            // Malformed bytes, e.g. of a Latin-1 comment, are replaced rather than refused.
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.debug("Cannot read {} to follow its includes", file, e);
            return ImmutableList.of();
        }
        ImmutableList.Builder<Include> includes = ImmutableList.builder();
        Matcher matcher = INCLUDE.matcher(text);
        while (matcher.find()) {
            // Group 1 matches quoted names and group 2 bracketed ones; exactly one is set.
            boolean quoted = matcher.group(1) != null;
            includes.add(new Include(quoted ? matcher.group(1) : matcher.group(2), quoted));
        }
        return includes.build();
    }
}
