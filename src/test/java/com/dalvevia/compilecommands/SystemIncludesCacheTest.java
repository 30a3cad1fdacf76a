/*
 * Checks that SystemIncludesCache asks a compiler for its default include folders for each
 * language, running gcc when one is installed. A compiler that cannot be started yields no
 * folders.
 */
package com.dalvevia.compilecommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalvevia.compilecommands.AbstractCompileCommand.Language;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SystemIncludesCacheTest {

    @Test
    void asksGccForItsDefaultIncludeFolders() {
        // Skipped rather than failed when no executable gcc sits in any PATH folder.
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(dir -> Files.isExecutable(Path.of(dir, "gcc"))), "gcc is not on the PATH");
        SystemIncludesCache cache = new SystemIncludesCache();
        List<Path> c = cache.getSystemIncludes(Language.C, Path.of("gcc"));
        List<Path> cpp = cache.getSystemIncludes(Language.CPP, Path.of("gcc"));
        assertTrue(c.contains(Path.of("/usr/include")), c.toString());
        assertTrue(cpp.stream().anyMatch(p -> p.toString().contains("c++")), cpp.toString());
        // The C++ list holds every C folder, plus at least one folder with c++ in its path.
        assertTrue(cpp.containsAll(c), cpp.toString());
        // Each folder comes back absolute and already normalised.
        assertTrue(c.stream().allMatch(p -> p.isAbsolute() && p.normalize().equals(p)), c.toString());
    }

    @Test
    void aCompilerThatCannotRunGivesNoFolder() {
        // A compiler that cannot start gives an empty list, not an exception.
        assertEquals(List.of(), new SystemIncludesCache().getSystemIncludes(Language.C, Path.of("no-such-compiler-42")));
    }
}
