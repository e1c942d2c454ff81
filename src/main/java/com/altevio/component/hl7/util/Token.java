package com.altevio.component.hl7.util;

/**
 * Holds a content string together with its type label.
 */
class Token {
	/**
	 * @return Returns the content.
	 */
	public final String getContent() {
		return content;
	}

	/**
	 * @return Returns the type.
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Sets the content
	 */
	public void setContent(String value) {
		content = value;
	}

	/**
	 * Sets the type
	 */
	public void setType(String value) {
		type = value;
	}

	String content;

	String type;
}
