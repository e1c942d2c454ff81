package com.altevio.component.hl7.core;

/**
 * An HL7 error code (table 0357 id) and its text.
 */
public class HL7ErrorCode {

	/**
	 * Written into ERR together with table HL70357; a null part comes out empty.
	 */
	private String id;
	private String text;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
