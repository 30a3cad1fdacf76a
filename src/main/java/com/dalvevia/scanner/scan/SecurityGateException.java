/*
 * Checked, message-only exception; the launcher exits with status 1 when a scan gate check throws
 * it.
 */
package com.dalvevia.scanner.scan;

public class SecurityGateException extends Exception {
    private static final long serialVersionUID = -3996505575556140727L;

    public SecurityGateException(String message) {
        super(message);
    }
}
