package com.dalvevia.compilecommands;

import java.nio.file.Path;

/**
 * Where the relocation of the compile_commands.json files is written inside the project.
 */
public final class Relocator {
    /**
     * Not hidden, since SourceZipBuilder skips folders whose name starts with '.', and named so that
     * it hardly collides with a folder of the project: the launcher deletes it on every run.
     */
    private static final String TARGET_FOLDER = "yag-scanner-target";
    private static final String INDEX_FILE = "compile_commands_index.json";

    /**
     * Only static helpers; no instances.
     */
    private Relocator() {
    }

    /**
     * The folder, directly below the project root, that holds the zip, the relocated
     * compile_commands_N.json files, their index and the external files copied in.
     */
    public static Path getTargetPath(Path projectRoot) {
        // Resolves a plain name, so the result is absolute only when projectRoot is; e.g. /p gives
        // /p/yag-scanner-target.
        return projectRoot.resolve(TARGET_FOLDER);
    }

    /**
     * The index mapping each compile_commands_N.json of targetFolder to the relocated path of the
     * compile_commands.json it comes from.
     */
    public static Path getIndexFile(Path targetFolder) {
        return targetFolder.resolve(INDEX_FILE);
    }
}
