package com.dalvevia.scanner.api.issues;

/**
 * The detector that raised a diagnostic or proposes a remediation, by its name.
 */
public class Detector {
    /**
     * Null until set, and it is the only field kept.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
