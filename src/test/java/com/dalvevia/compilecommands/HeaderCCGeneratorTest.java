/*
 * Builds a small C/C++ project and an outside include folder in a temporary directory, writes a
 * compile_commands.json with two entries (one as an argument list, one as a command string), and
 * loads it into a CompileCommandsCache. HeaderCCGenerator then follows the includes of the cache's
 * known sources. Project headers reached this way join that file's entries, each with a command
 * derived from its includer. Headers found only in the folder the lookup lambda gives are reported
 * as external instead.
 */
package com.dalvevia.compilecommands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeaderCCGeneratorTest {
    @TempDir
    Path tmp;

    @Test
    void projectHeadersGetDerivedCommandsAndOthersAreExternal() throws IOException {
        Path root = tmp.resolve("proj");
        Path ext = tmp.resolve("ext");
        // The second include has blanks around the '#' and must still be recognised. missing.h
        // exists nowhere, so it appears neither among the derived commands nor among the external
        // includes.
        write(root.resolve("src/main.c"), "#include \"util.h\"\n  #  include <ext.h>\n#include <missing.h>\n");
        // "detail.h" is looked for first next to util.h, its includer, not next to main.c.
        write(root.resolve("include/util.h"), "#include \"detail.h\"\n#include \"../src/main.c\"\n");
        write(root.resolve("include/detail.h"), "");
        write(root.resolve("src/detail.h"), "");
        write(root.resolve("src/b.cpp"), "#include \"b.h\"\n");
        write(root.resolve("src/b.h"), "");
        write(ext.resolve("ext.h"), "#include <ext2.h>\n");
        write(ext.resolve("ext2.h"), "");
        Path ccFile = write(root.resolve("build/compile_commands.json"), new Gson().toJson(List.of(
                new CompileCommandDTO(root.resolve("build").toString(), null, "../src/main.c",
                        List.of("cc", "-I", "../include", "-o", "main.o", "-c", "../src/main.c")),
                new CompileCommandDTO(root.toString(), "gcc -c src/b.cpp", "src/b.cpp", null))));
        CompileCommandsCache cache = new CompileCommandsCache(root, Optional.of(List.of(ccFile)));
        cache.loadCompileCommand(ccFile);
        // The lookup ignores language and compiler and offers ext as the only system folder, so
        // ext.h resolves there.
        HeaderCCGenerator generator = new HeaderCCGenerator(root, cache, (language, compiler) -> List.of(ext));

        generator.generateCompileCommands4Headers(cache.getKnownSources());

        Map<Path, List<String>> commands = cache.getFileContent(ccFile).stream().collect(Collectors.toMap(
                AbstractCompileCommand::getFile,
                command -> command.getArguments().stream().map(Object::toString).collect(Collectors.toList())));
        Path util = root.resolve("include/util.h");
        Path detail = root.resolve("include/detail.h");
        Path bh = root.resolve("src/b.h");
        // A derived header command keeps the includer's compiler and flags, drops its -o output,
        // and compiles the header's absolute path instead of the source.
        assertEquals(Map.of(
                root.resolve("src/main.c"), List.of("cc", "-I", "../include", "-o", "main.o", "-c", "../src/main.c"),
                util, List.of("cc", "-I", "../include", "-c", util.toString()),
                detail, List.of("cc", "-I", "../include", "-c", detail.toString()),
                root.resolve("src/b.cpp"), List.of("gcc", "-c", "src/b.cpp"),
                // gcc would compile a .h as C: the language of b.cpp is kept.
                bh, List.of("gcc", "-x", "c++", "-c", bh.toString())), commands);
        // ext2.h is listed too, so includes inside external headers are followed.
        assertEquals(Set.of(ext.resolve("ext.h"), ext.resolve("ext2.h")), generator.getExternalIncludes());
    }

    static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
