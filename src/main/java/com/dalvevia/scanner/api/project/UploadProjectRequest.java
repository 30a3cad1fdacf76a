/*
 * Pairs a source zip with its project and targets that project's upload path.
 * ProjectService.upload reads the file back to build a multipart body. The project's id must not
 * be null at construction.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

import java.io.File;

public class UploadProjectRequest extends AbstractRequest {

    private final File file;
    private final Project project;

    public UploadProjectRequest(File file, Project project) {
        super("api/project/{pid}/upload");

        this.file = file;
        this.project = project;

        setSegment("pid", project.getId().toString());
    }

    public File getFile() {
        return file;
    }

    public Project getProject() {
        return project;
    }
}
