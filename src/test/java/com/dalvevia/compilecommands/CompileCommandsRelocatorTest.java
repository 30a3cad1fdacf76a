/*
 * Tests CompileCommandsRelocator on a small project written to a temporary folder. The project has
 * one compile_commands.json whose entry includes an outside folder twice, once glued as -Idir and
 * once separate as -I dir. The tests check where the relocated files go, which outside headers are
 * copied, what comes back as the files to send, and how paths are rewritten with the $ROOT and
 * $CCFILES variables.
 */
package com.dalvevia.compilecommands;

import static com.dalvevia.compilecommands.HeaderCCGeneratorTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.compilecommands.AbstractCompileCommand.Argument;
import com.dalvevia.scanner.scan.CompileCommandsRelocator;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompileCommandsRelocatorTest {
    @TempDir
    Path tmp;

    @Test
    void relocatesGluedAndSeparateIncludesAndCopiesAllowedHeaders() throws IOException {
        Path root = tmp.resolve("proj");
        Path ext = tmp.resolve("ext/inc");
        Path ccFile = project(root, ext);

        // Only ext is allowed for header copies here, so its ext.h is expected to be copied.
        Collection<Path> sent = new CompileCommandsRelocator(root, List.of(ext), false)
                .relocateCompileCommands(new ArrayList<>(List.of(ccFile)));

        Path target = Relocator.getTargetPath(root);
        // The target must be a direct child of the project root and must not be a dot-named
        // folder.
        assertEquals(root, target.getParent());
        assertFalse(target.getFileName().toString().startsWith("."), "SourceZipBuilder skips hidden folders");
        // Copies mirror the header folder's absolute path below compile_commands_files, taken
        // relative to its filesystem root; for example, /tmp/x/ext/inc becomes tmp/x/ext/inc.
        Path copy = target.resolve("compile_commands_files").resolve(ext.getRoot().relativize(ext)).resolve("ext.h");
        assertTrue(Files.isRegularFile(copy));
        // The returned collection must hold both project sources and the copied outside header.
        assertTrue(sent.containsAll(List.of(root.resolve("src/main.c"), root.resolve("src/main.h"), copy)), sent.toString());
        assertTrue(Files.isRegularFile(Relocator.getIndexFile(target)));

        CompileCommandDTO[] relocated = new Gson().fromJson(
                Files.readString(target.resolve("compile_commands_1.json")), CompileCommandDTO[].class);
        // Two entries are expected: the original one for main.c and, second, one for main.h, the
        // header that main.c includes with quotes.
        assertEquals(2, relocated.length);
        // The project root is replaced by $ROOT in both directory and file.
        assertEquals("$ROOT", relocated[0].getDirectory());
        assertEquals("$ROOT/src/main.c", relocated[0].getFile());
        List<String> arguments = Argument.split(relocated[0].getCommand());
        String relocatedExt = "$CCFILES/" + ext.getRoot().relativize(ext);
        // The glued form and the separate form must each point at the same $CCFILES path.
        assertTrue(arguments.contains("-I" + relocatedExt), arguments.toString());
        assertEquals(relocatedExt, arguments.get(arguments.indexOf("-I") + 1));
        // The define with an escaped, quoted space must survive relocation as a single argument.
        assertTrue(arguments.contains("-DMSG=\"a b\""), arguments.toString());
        assertEquals("$ROOT/src/main.h", relocated[1].getFile());
    }

    @Test
    void doesNotCopyHeadersOutsideAllowedFolders() throws IOException {
        Path root = tmp.resolve("proj");
        Path ext = tmp.resolve("ext/inc");
        Path ccFile = project(root, ext);

        // Only tmp/other is allowed, so ext.h must be neither copied nor returned.
        Collection<Path> sent = new CompileCommandsRelocator(root, List.of(tmp.resolve("other")), false)
                .relocateCompileCommands(new ArrayList<>(List.of(ccFile)));

        Path copies = Relocator.getTargetPath(root).resolve("compile_commands_files");
        assertFalse(Files.exists(copies.resolve(ext.getRoot().relativize(ext)).resolve("ext.h")));
        // No returned path may lie under the copies folder.
        assertTrue(sent.stream().noneMatch(p -> p.startsWith(copies)), sent.toString());
    }

    private static Path project(Path root, Path ext) throws IOException {
        write(root.resolve("src/main.c"), "#include <ext.h>\n#include \"main.h\"\n");
        write(root.resolve("src/main.h"), "");
        write(ext.resolve("ext.h"), "");
        // The command as a shell would see it: -DMSG=\"a\ b\" splits back to -DMSG="a b", and ext
        // appears both glued to -I and after it.
        String command = "cc -I" + ext + " -I " + ext + " -DMSG=\\\"a\\ b\\\" -c src/main.c";
        // The entry's directory is the project root and its file is relative to it, which is why
        // the relocated file is expected to read $ROOT/src/main.c.
        return write(root.resolve("compile_commands.json"), new Gson().toJson(
                List.of(new CompileCommandDTO(root.toString(), command, "src/main.c", null))));
    }
}
