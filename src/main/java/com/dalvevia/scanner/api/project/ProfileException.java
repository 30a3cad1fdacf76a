package com.dalvevia.scanner.api.project;

/**
 * Unchecked exception for a failed rule repository (profile) transfer.
 */
public class ProfileException extends RuntimeException {
    private static final long serialVersionUID = -2771581604766440528L;

    public ProfileException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public ProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
