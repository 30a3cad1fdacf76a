/*
 * Unchecked exception for issue-related failures, offering message, cause, and message-plus-cause
 * constructors.
 */
package com.dalvevia.scanner.api.issues;

public class IsssueException extends RuntimeException {
   	private static final long serialVersionUID = 7226801120580115708L;

	public IsssueException(String message, Throwable cause) {
		super(message, cause);
	}

	public IsssueException(String message) {
		super(message);
	}

	public IsssueException(Throwable cause) {
		super(cause);
	}   	
}
