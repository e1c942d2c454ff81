package com.altevio.component.hl7.core;

import com.altevio.component.core.ValidationException;

/**
 * A message failed an HL7 rule: the HL7 error code, its text and where it lies.
 */
public class HL7ValidationException extends ValidationException {

	/** Code of an error given by its text alone: application internal error. */
	private static final int APPLICATION_INTERNAL_ERROR = 207;

	private HL7ErrorLocation errorLocation;

	/**
	 * errorLocation may be null, and getErrorLocation then returns null.
	 */
	public HL7ValidationException(int errorCode, String message, HL7ErrorLocation errorLocation) {
		super(errorCode, message);
		this.errorLocation = errorLocation;
	}

	public HL7ValidationException(String message) {
		// Errors given by their text alone get code 207 and no location.
		this(APPLICATION_INTERNAL_ERROR, message, null);
	}

	/** The location of the error, or null. */
	public HL7ErrorLocation getErrorLocation() {
		return errorLocation;
	}
}
