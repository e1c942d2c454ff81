package com.altevio.component.core;

/**
 * A message failed a validation rule; carries the rule's error code.
 */
public class ValidationException extends VerticalException {

	/**
	 * The code of the broken rule; the HL7 classes use 207 and 200 here.
	 */
	private int errorCode;

	public ValidationException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
