package com.dalvevia.compilecommands;

import com.dalvevia.compilecommands.AbstractCompileCommand.Language;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks each compiler, once per language, for its default include folders: {@code <compiler> -x c
 * -E -v -} (or {@code -x c++}) on an empty input prints them, in search order, between
 * "#include <...> search starts here:" and "End of search list.", as gcc and clang do.
 */
public class SystemIncludesCache implements ISystemIncludesCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemIncludesCache.class);

    private static final String LIST_START = "#include <...> search starts here:";
    private static final String LIST_END = "End of search list.";

    private record Key(Language language, Path compiler) {
    }

    /**
     * Loads each key once, even when parallel threads ask for it together.
     */
    private final LoadingCache<Key, ImmutableList<Path>> systemIncludes =
            CacheBuilder.newBuilder().build(CacheLoader.from(this::askCompiler));

    /**
     * A compiler named without folder, e.g. "gcc", is looked for on the PATH. A compiler that cannot
     * run gives an empty list, with a warning.
     */
    @Override
    public List<Path> getSystemIncludes(Language language, Path compiler) {
        if (language == Language.OTHER) {
            return ImmutableList.of();
        }
        // Keys compare paths as written, so "gcc" and "/usr/bin/gcc" each run the compiler once. A
        // failure is cached too, since askCompiler returns an empty list instead of throwing.
        return systemIncludes.getUnchecked(new Key(language, compiler));
    }

    private ImmutableList<Path> askCompiler(Key key) {
        ProcessBuilder builder = new ProcessBuilder(key.compiler().toString(), "-x",
                key.language() == Language.C ? "c" : "c++", "-E", "-v", "-");
        // The list goes to the error stream; the markers are translated in other locales.
        builder.redirectErrorStream(true);
        builder.environment().put("LC_ALL", "C");
        List<String> lines;
        try {
            Process process = builder.start();
            // An empty input: the compiler would otherwise wait for it.
            process.getOutputStream().close();
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                // The whole output is read before waitFor, so the compiler cannot block on a full
                // pipe.
                lines = out.lines().collect(Collectors.toList());
            }
            // The exit code is not checked; the markers in the output decide.
            process.waitFor();
        } catch (IOException e) {
            return failed(key, e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return failed(key, "interrupted");
        }
        int start = lines.indexOf(LIST_START);
        int end = lines.indexOf(LIST_END);
        // end < start also covers a missing end marker (-1) and an end marker before the start
        // marker.
        if (start < 0 || end < start) {
            return failed(key, "no include search list in its output");
        }
        ImmutableList.Builder<Path> folders = ImmutableList.builder();
        for (String line : lines.subList(start + 1, end)) {
            try {
                // trim drops the indentation of each folder line; a relative folder is taken
                // against the working directory of the JVM.
                folders.add(Paths.get(line.trim()).toAbsolutePath().normalize());
            } catch (InvalidPathException e) {
                LOGGER.warn("Ignoring system include folder {} of compiler {}", line.trim(), key.compiler());
            }
        }
        return folders.build();
    }

    private static ImmutableList<Path> failed(Key key, String reason) {
        LOGGER.warn("Cannot get the system include folders of compiler {} for {}: {}. Its system headers will not be sent.",
                key.compiler(), key.language(), reason);
        return ImmutableList.of();
    }
}
