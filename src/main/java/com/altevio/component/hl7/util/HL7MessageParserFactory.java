/*
 * Type "FF" yields a new HL7MessageParserForFF; any other type returns the parser kept in mp from
 * earlier calls, or null.
 */
package com.altevio.component.hl7.util;

import com.altevio.component.util.MessageParserFactory;

public class HL7MessageParserFactory implements MessageParserFactory {

	MessageParser mp = null;

	public MessageParser getMessageParser(
			String type) {
		if (type.equals("FF"))
			mp = new HL7MessageParserForFF();
		return mp;
	}
	

}
