/*
 * Maps a protocol type string to a MessageContinuation: only "HL7" yields an
 * HL7MessageContinuationFactory, and any other value returns null.
 */
package com.altevio.component.util;

import com.altevio.component.hl7.util.HL7MessageContinuationFactory;
import com.altevio.component.hl7.util.MessageContinuation;

public class MessageContinuationAbstractFactory {
	public static MessageContinuation getMessageContinuationFactory(String type) {
		MessageContinuation mc = null;
		
		if (type.equals("HL7")) {
			mc = new HL7MessageContinuationFactory();
		}
		return mc;
	}
	
}
