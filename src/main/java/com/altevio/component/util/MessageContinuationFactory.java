/*
 * Contract for objects that supply a MessageContinuation for a given protocol type name.
 */
package com.altevio.component.util;

import com.altevio.component.hl7.util.MessageContinuation;

public interface MessageContinuationFactory {
	public MessageContinuation getMessageContinuation(String protocolType);
}
