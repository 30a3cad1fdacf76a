/*
 * Holds the setting keys used to configure projects, grouped by SCM type and by scan parameters.
 * Fields declared in these interfaces are implicitly public static final, so they act as plain
 * string constants.
 */
package com.dalvevia.scanner.api.project;

public class ProjectSettings {

    public interface SCM {
        interface Git {
            String URL = "pscm.git.url";
            String BRANCH = "pscm.git.branch";
            String SSH_IDENTITY = "pscm.git.id";
        }

        interface GitHub {
            String REPO = "pscm.github.repo";
            String OWNER = "pscm.github.owner";
            String BRANCH = "pscm.github.branch";
        }

        interface Upload {
            String FILE = "pscm.upload.file";
        }
    }

    public interface Scan {
        String SCAN_LANGUAGES = "pscan.params.languages";
        String SCAN_INCLUDE = "pscan.params.includes";
        String SCAN_EXCLUDE = "pscan.params.excludes";
    }
}
