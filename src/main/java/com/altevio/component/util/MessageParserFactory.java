package com.altevio.component.util;

import com.altevio.component.hl7.util.MessageParser;

/**
 * Gives the message parser of a message type.
 */
public interface MessageParserFactory {

	/**
	 * The shown contract leaves open what an unknown type returns.
	 */
	MessageParser getMessageParser(String type);
}
