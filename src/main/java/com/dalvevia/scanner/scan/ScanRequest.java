/*
 * Immutable pair of project name and group id that the launcher builds once and reads when getting
 * or creating the server project.
 */
package com.dalvevia.scanner.scan;

public class ScanRequest {
    public ScanRequest(String projectName, Long groupId) {
        super();
        this.projectName = projectName;
        this.groupId = groupId;
    }
    private final Long groupId;
    private final String projectName;

    public Long getGroupId() {
        return groupId;
    }

    public String getProjectName() {
        return projectName;
    }

}
