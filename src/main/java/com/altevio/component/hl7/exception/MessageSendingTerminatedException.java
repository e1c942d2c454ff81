package com.altevio.component.hl7.exception;

import com.altevio.component.core.VerticalException;

/**
 * The peer closed the stream while a message was awaited.
 */
public class MessageSendingTerminatedException extends VerticalException {

	/**
	 * No cause or detail is carried; the message text is fixed.
	 */
	public MessageSendingTerminatedException() {
		super("The sender terminated the connection.");
	}
}
