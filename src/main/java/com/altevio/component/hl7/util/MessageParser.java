/*
 * Declares one operation: building a message object from a raw message string.
 */
package com.altevio.component.hl7.util;

public interface MessageParser {

	void buildMessageObject(String msg) throws Exception;
}
