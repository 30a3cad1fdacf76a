package com.dalvevia.scanner.api.rules;

import com.dalvevia.scanner.api.AbstractRequest;

import java.io.File;

/**
 * Upload a scan rules repository
 *
 */
public class UploadScanRepositoryRequest extends AbstractRequest {
    private final File file;

    /**
     * Create a scan rule repository
     *
     * @param groupId        group id
     * @param file           the file that contains rules, will be zipped before sending to scanner
     * @param repositoryName the repository name
     * @param description    optional description
     */
    public UploadScanRepositoryRequest(File file, Long groupId, String repositoryName, String description) {
        super("api/rules/profile/{gid}");
        setSegment("gid", String.valueOf(groupId));
        setParameter("name", repositoryName);
        // The description parameter is left out entirely when null, not sent empty.
        if (description != null) {
            setParameter("description", description);
        }

        this.file = file;
    }

    /**
     * Create a scan rule repository
     *
     * @param groupId        group id
     * @param file           the file that contains rules, will be zipped before sending to scanner
     * @param repositoryName the repository name
     */
    public UploadScanRepositoryRequest(File file, Long groupId, String repositoryName) {
        // Delegates with a null description, so no description parameter is sent.
        this(file, groupId, repositoryName, null);
    }

    public File getFile() {
        return file;
    }
}
