package com.dalvevia.scanner.scan;

/**
 * Unchecked exception ending a scan's progress stream: a failed scan, or one that makes no
 * progress.
 */
public class ScanException extends RuntimeException {
    private static final long serialVersionUID = 5385137442961830394L;

    public ScanException(String message) {
        super(message);
    }
}
