package com.dalvevia.compilecommands;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One entry of a compile_commands.json as Gson reads and writes it; null fields are omitted when
 * written.
 */
public class CompileCommandDTO {
    private final String directory;
    private final String command;
    private final String file;
    /**
     * Gson sets the fields by reflection without calling the constructor, so an entry read from a
     * file may hold an empty list here, and any field is null when its key is absent.
     */
    private final List<String> arguments;

    /**
     * An empty arguments list is kept as null, so that it is not written: tools such as clang read
     * "arguments" in preference to "command", and an empty list would hide the command.
     */
    public CompileCommandDTO(String directory, @Nullable String command, String file, @Nullable List<String> arguments) {
        this.directory = directory;
        this.command = command;
        this.file = file;
        this.arguments = arguments == null || arguments.isEmpty() ? null : arguments;
    }

    @Nullable
    public String getDirectory() {
        return directory;
    }

    @Nullable
    public String getCommand() {
        return command;
    }

    @Nullable
    public String getFile() {
        return file;
    }

    @Nullable
    public List<String> getArguments() {
        return arguments;
    }
}
