package com.dalvevia.compilecommands;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

/**
 * One command of a compile_commands.json: the file it compiles, the folder it runs in and its
 * arguments, compiler first. The paths are absolute and normalized, so that they can be compared
 * by equals with the paths of a walk of the project.
 */
public abstract class AbstractCompileCommand {

    /**
     * The language a command compiles; commands of OTHER languages (assembler, Objective-C...) are
     * not relocated.
     */
    public enum Language {
        /**
         * OTHER covers every -x value not mapped to C or C++ and every unknown extension.
         */
        C, CPP, OTHER
    }

    /**
     * Extensions, without the dot, of the C files, headers included; compared case-sensitively.
     */
    public static final ImmutableSet<String> C_EXTENSIONS = ImmutableSet.of("c", "h", "i");

    /**
     * Extensions of the C++ files, headers included; as for gcc, "C" and "H" are C++, "c" and "h"
     * are C.
     */
    public static final ImmutableSet<String> CPP_EXTENSIONS = ImmutableSet.of("cc", "cp", "cxx", "cpp", "CPP", "c++", "C",
            "ii", "hh", "hpp", "hxx", "H", "inl");

    /**
     * One argument of a command, as the compiler receives it (unquoted); also holds the rules to
     * split a command string into arguments and back.
     */
    public static final class Argument {
        /**
         * Options followed by a path, which may be glued to them (e.g. "-I/usr/x" or "-I /usr/x").
         * A longer name comes before any name that is its prefix ("-include-pch" before
         * "-include"), since the first one an argument starts with is taken.
         */
        public static final ImmutableList<String> OPTIONS_WITH_ARG = ImmutableList.of("-idirafter", "-imacros",
                "-include-pch", "-include", "-iprefix", "-iquote", "-isysroot", "-isystem", "-iwithprefixbefore",
                "-iwithprefix", "-cxx-isystem", "-MF", "-MQ", "-MT", "-B", "-F", "-I", "-L", "-o");

        /**
         * Characters that split or quote arguments in a command string, and so get a backslash in
         * front of them when written.
         */
        private static final CharMatcher SPECIAL = CharMatcher.whitespace().or(CharMatcher.anyOf("\"'\\"));

        /**
         * The argument as the compiler receives it, with the quotes and backslashes of the command
         * string already removed.
         */
        private final String value;

        Argument(String value) {
            // A null value fails with NullPointerException, so a list holding null cannot become a
            // command.
            this.value = Preconditions.checkNotNull(value);
        }

        /**
         * Splits a command string as a POSIX shell does, without expansions: blanks separate
         * arguments; single quotes keep everything up to the next one; double quotes keep
         * everything up to the next one except \" \\ \$ and \`; a backslash outside quotes keeps
         * the next character. E.g. {@code gcc '-DA=a b' -DB=\"x\"} gives gcc, -DA=a b and -DB="x".
         * An unterminated quote runs to the end.
         */
        public static List<String> split(String command) {
            List<String> arguments = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            // True once the current argument has begun, so that '' gives an empty argument.
            boolean inArgument = false;
            for (int i = 0; i < command.length(); i++) {
                char c = command.charAt(i);
                if (c == '\'') {
                    inArgument = true;
                    // No closing quote gives -1, which is taken as the end of the string. Setting
                    // i to the closing quote lets the loop's i++ step past it; e.g. 'a b' at 0
                    // appends "a b" and leaves i at 4.
                    int end = command.indexOf('\'', i + 1);
                    end = end < 0 ? command.length() : end;
                    current.append(command, i + 1, end);
                    i = end;
                } else if (c == '"') {
                    inArgument = true;
                    // The loop stops on the closing quote, which the outer i++ then skips. A
                    // backslash before any other character is kept, so "\n" gives a backslash and
                    // an n.
                    for (i++; i < command.length() && command.charAt(i) != '"'; i++) {
                        char d = command.charAt(i);
                        if (d == '\\' && i + 1 < command.length() && "\"\\$`".indexOf(command.charAt(i + 1)) >= 0) {
                            d = command.charAt(++i);
                        }
                        current.append(d);
                    }
                } else if (c == '\\' && i + 1 < command.length()) {
                    inArgument = true;
                    current.append(command.charAt(++i));
                } else if (CharMatcher.whitespace().matches(c)) {
                    // Runs of blanks, and blanks before the first argument, add nothing.
                    if (inArgument) {
                        arguments.add(current.toString());
                        current.setLength(0);
                        inArgument = false;
                    }
                } else {
                    inArgument = true;
                    current.append(c);
                }
            }
            // The last argument has no blank after it; "gcc ''" gives gcc and an empty argument.
            if (inArgument) {
                arguments.add(current.toString());
            }
            return arguments;
        }

        /**
         * Writes argument so that {@link #split(String)} gives it back: a backslash goes before
         * blanks, quotes and backslashes, and '$' is left alone, so that $ROOT and $CCFILES stay
         * variables.
         */
        public static String escape(String argument) {
            if (argument.isEmpty()) {
                // Without quotes an empty argument would vanish on split.
                return "''";
            }
            StringBuilder escaped = new StringBuilder(argument.length() + 8);
            for (char c : argument.toCharArray()) {
                // Newlines and tabs are whitespace too, so they get a backslash, and split keeps
                // the character after it.
                if (SPECIAL.matches(c)) {
                    escaped.append('\\');
                }
                escaped.append(c);
            }
            return escaped.toString();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final Path directory;
    private final Path file;
    private final ImmutableList<Argument> arguments;
    private final Language language;

    /**
     * directory and file must be absolute; they are normalized here.
     */
    protected AbstractCompileCommand(Path directory, Path file, List<String> arguments) {
        Preconditions.checkArgument(directory.isAbsolute(), "Directory should be absolute: %s", directory);
        Preconditions.checkArgument(file.isAbsolute(), "File should be absolute: %s", file);
        // normalize only removes "." and ".." by name and follows no links, so a file reached
        // through a link stays a distinct path.
        this.directory = directory.normalize();
        this.file = file.normalize();
        this.arguments = arguments.stream().map(Argument::new).collect(ImmutableList.toImmutableList());
        // Must stay last: computeLanguage reads file and arguments.
        this.language = computeLanguage();
    }

    public Path getDirectory() {
        return directory;
    }

    public Path getFile() {
        return file;
    }

    /**
     * Argument 0 as written, e.g. "gcc" or "/usr/bin/gcc"; null when there are no arguments.
     */
    @Nullable
    public Path getCompiler() {
        return arguments.isEmpty() ? null : Paths.get(arguments.get(0).toString());
    }

    public List<Argument> getArguments() {
        return arguments;
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * As the compiler decides: the last "-x" option, unless it is "none"; otherwise the extension
     * of the file, where a C++ driver (g++, clang++, c++...) takes .c, .h and .i files as C++.
     */
    private Language computeLanguage() {
        String explicit = null;
        // Starts at 1 to skip the compiler; a later -x overrides an earlier one, as for gcc.
        for (int i = 1; i < arguments.size(); i++) {
            String argument = arguments.get(i).toString();
            // A "-x" that ends the arguments has no value and is ignored.
            if (argument.equals("-x") && i + 1 < arguments.size()) {
                explicit = arguments.get(++i).toString();
            } else if (argument.startsWith("-x") && argument.length() > 2) {
                explicit = argument.substring(2);
            }
        }
        // With "-x none" last, the extension decides, even after an earlier "-x c".
        if (explicit != null && !explicit.equals("none")) {
            switch (explicit) {
            case "c":
            case "c-header":
            case "cpp-output":
                return Language.C;
            case "c++":
            case "c++-header":
            case "c++-cpp-output":
                return Language.CPP;
            default:
                return Language.OTHER;
            }
        }
        // The comparison is case-sensitive, so "a.C" is C++ and "a.c" is C; a file without
        // extension gives "" and so OTHER.
        String extension = FilenameUtils.getExtension(file.getFileName().toString());
        if (CPP_EXTENSIONS.contains(extension)) {
            return Language.CPP;
        }
        if (C_EXTENSIONS.contains(extension)) {
            Path compiler = getCompiler();
            // Only the last name counts: /usr/bin/clang++ is a C++ driver, gcc is not. A command
            // with no arguments counts as a C driver.
            boolean cppDriver = compiler != null && String.valueOf(compiler.getFileName()).contains("++");
            return cppDriver ? Language.CPP : Language.C;
        }
        return Language.OTHER;
    }
}
