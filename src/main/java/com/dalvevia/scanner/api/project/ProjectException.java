package com.dalvevia.scanner.api.project;

/**
 * Unchecked exception for a failed project call.
 */
public class ProjectException extends RuntimeException {
    private static final long serialVersionUID = 3190428383432207461L;

    /**
     * Carries a message only; there is no constructor that takes a cause.
     */
    public ProjectException(String message) {
        super(message);
    }
}
