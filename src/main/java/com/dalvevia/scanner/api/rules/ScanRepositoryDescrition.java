/*
 * Mutable description of a rule repository: the id of the owning group, a name and a free-text
 * description, all set by the constructor and changeable later.
 */
package com.dalvevia.scanner.api.rules;

/**
 * Describes a rule repository of a group.
 */
public class ScanRepositoryDescrition {
    /**
     * A boxed Long, so it can be null; nothing here checks it.
     */
    private Long groupId;
    private String name;
    private String description;

    /**
     * Stores the three values as given, with no validation.
     */
    public ScanRepositoryDescrition(Long groupId, String name, String description) {
        this.groupId = groupId;
        this.name = name;
        this.description = description;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
