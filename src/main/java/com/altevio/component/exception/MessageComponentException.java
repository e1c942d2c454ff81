package com.altevio.component.exception;

import com.altevio.component.core.VerticalException;

/**
 * Base of the message components' exceptions; all three VerticalException constructors are passed
 * through.
 */
public class MessageComponentException extends VerticalException {

	public MessageComponentException(String message) {
		super(message);
	}

	public MessageComponentException(Throwable cause) {
		super(cause);
	}

	public MessageComponentException(String message, Throwable cause) {
		super(message, cause);
	}
}
