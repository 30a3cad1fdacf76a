/*
 * Unit tests for AbstractCompileCommand. They cover the nested Argument helpers and the language
 * detection: shell-like splitting, escaping that split reverses, the order of options that take a
 * value, and how the -x option, the file extension and the compiler driver choose the language.
 */
package com.dalvevia.compilecommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvevia.compilecommands.AbstractCompileCommand.Argument;
import com.dalvevia.compilecommands.AbstractCompileCommand.Language;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AbstractCompileCommandTest {

    @Test
    void splitHonoursQuotesAndBackslashes() {
        // Doubled spaces give no empty item, single quotes keep spaces, and backslashes escape
        // quotes and spaces. An empty pair '' gives an empty argument, and it\'s gives it's.
        assertEquals(List.of("gcc", "-DA=a b", "-DB=\"x\"", "-DC=\"y z\"", "a b.c", "", "it's"),
                Argument.split("gcc  '-DA=a b' -DB=\\\"x\\\" \"-DC=\\\"y z\\\"\" a\\ b.c '' it\\'s"));
    }

    @Test
    void escapeIsUndoneBySplitAndKeepsVariables() {
        List<String> arguments = List.of("-DMSG=\"a b\"", "it's", "a\\b", "", "\t", "$ROOT/src/a.c");
        // Escaped arguments joined with single spaces must split back to the very same list,
        // including the empty and tab-only arguments.
        String command = arguments.stream().map(Argument::escape).collect(Collectors.joining(" "));
        assertEquals(arguments, Argument.split(command));
        // A $ variable reference passes through escape unchanged.
        assertEquals("$ROOT/src/a.c", Argument.escape("$ROOT/src/a.c"));
    }

    @Test
    void longerOptionNamesComeBeforeTheirPrefixes() {
        List<String> options = Argument.OPTIONS_WITH_ARG;
        for (int i = 0; i < options.size(); i++) {
            for (int j = i + 1; j < options.size(); j++) {
                // Fails when an earlier entry is a prefix of a later one, because prefix matching
                // would then pick the shorter name and never reach the longer one.
                assertFalse(options.get(j).startsWith(options.get(i)), options.get(j) + " is hidden by " + options.get(i));
            }
        }
    }

    @Test
    void languageFollowsXOptionThenExtensionAndDriver() {
        // Worked cases: a.h is C under cc but C++ under g++, and a.C counts as C++. Either form of
        // the -x option, -x c++ or -xc, overrides both extension and driver, and .s gives OTHER.
        assertEquals(Language.C, language("a.c", "gcc", "-c", "a.c"));
        assertEquals(Language.C, language("a.h", "/usr/bin/cc", "a.h"));
        assertEquals(Language.CPP, language("a.h", "g++", "a.h"));
        assertEquals(Language.CPP, language("a.C", "gcc", "a.C"));
        assertEquals(Language.CPP, language("a.c", "gcc", "-x", "c++", "a.c"));
        assertEquals(Language.C, language("a.cpp", "clang++", "-xc", "a.cpp"));
        assertEquals(Language.OTHER, language("a.s", "gcc", "a.s"));
    }

    private static Language language(String file, String... arguments) {
        Path dir = Path.of("/work/src");
        // The empty anonymous subclass only makes the abstract class instantiable; the file is
        // resolved under dir, which serves as the working directory.
        return new AbstractCompileCommand(dir, dir.resolve(file), List.of(arguments)) {
        }.getLanguage();
    }
}
