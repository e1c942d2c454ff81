/*
 * Declares what a continuation handler offers: joining message pieces, reading a message's key,
 * choosing a cache and looking up cached messages.
 */
package com.altevio.component.hl7.util;

import com.altevio.component.hl7.data.Message;

public interface HL7MessageContinuation extends MessageContinuation { 
	
	public String aggregateMsg(String msg) throws Exception;
	public String getKey(String msg);
	public void setCacheType(String cacheType) throws Exception;
	public Message getMessage(String key);

}
