package com.dalvevia.scanner.api.project;

/**
 * A scan project, named uniquely and owned by a group; the id is set by the server.
 */
public class Project {
    private Long id;
    private String name;
    private Long groupId;

    /**
     * Only the name is set here. Id and group id stay null until set, the id from the server's
     * answer.
     */
    public Project(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
