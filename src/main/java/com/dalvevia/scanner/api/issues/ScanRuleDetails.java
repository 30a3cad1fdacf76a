/*
 * Mutable holder of a scan rule's id, name, description and severity, filled field by field
 * through setters that make no checks.
 */
package com.dalvevia.scanner.api.issues;

/**
 * Details of a scan rule.
 */
public class ScanRuleDetails {
    private String id;
    private String name;
    private String description;
    /**
     * Kept as free text rather than an enum, so any severity string is stored exactly as given.
     */
    private String severity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
