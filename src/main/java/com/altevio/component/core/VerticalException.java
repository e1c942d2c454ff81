package com.altevio.component.core;

/**
 * Base of the components' checked exceptions.
 */
public class VerticalException extends Exception {

	/**
	 * Checked, so every caller must catch or declare component failures.
	 */
	public VerticalException(String message) {
		super(message);
	}

	public VerticalException(Throwable cause) {
		super(cause);
	}

	public VerticalException(String message, Throwable cause) {
		super(message, cause);
	}
}
