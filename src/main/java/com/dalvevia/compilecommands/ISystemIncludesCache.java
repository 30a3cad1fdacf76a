package com.dalvevia.compilecommands;

import com.dalvevia.compilecommands.AbstractCompileCommand.Language;

import java.nio.file.Path;
import java.util.List;

/**
 * Gives the folders a compiler searches for &lt;...&gt; includes when the command names none,
 * e.g. /usr/include; implementations must be safe to call from parallel threads.
 */
public interface ISystemIncludesCache {

    /**
     * The default include folders of compiler for language, in search order, absolute and
     * normalized; empty when they cannot be known, e.g. for Language.OTHER.
     */
    List<Path> getSystemIncludes(Language language, Path compiler);
}
