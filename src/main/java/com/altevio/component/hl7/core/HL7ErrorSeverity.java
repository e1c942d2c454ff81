package com.altevio.component.hl7.core;

/**
 * The severity of an HL7 error: E, W or I.
 */
public enum HL7ErrorSeverity {

	SEVERITY_ERROR('E'),
	SEVERITY_WARNING('W'),
	SEVERITY_INFORMATION('I');

	private final char severityChar;

	private HL7ErrorSeverity(char severityChar) {
		this.severityChar = severityChar;
	}

	/**
	 * The character written as ERR-4; before 2.5 the severity is not written.
	 */
	public char getSeverityChar() {
		return severityChar;
	}
}
