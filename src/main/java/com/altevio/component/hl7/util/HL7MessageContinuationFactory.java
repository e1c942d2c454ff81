package com.altevio.component.hl7.util;

/**
 * Factory class for HL7 Message Continuation
 */
public class HL7MessageContinuationFactory implements MessageContinuation {
	
	/**
	 * Returns a MessageContinuation instance based on a type
	 * @param type FF (file format)
	 * @return MessageContinuation instance
	 */
	public MessageContinuation getMessageContinuation(String type) {
		HL7MessageContinuation continuation = null;
		// Only "FF" is recognized; any other type yields null, and a null type throws.
		if(type.equals("FF")) {
			continuation = new HL7MessageContinuationForFF();
		}
		return continuation;
	}

}
