package com.altevio.component.hl7.llpcomponent.util;

import com.altevio.component.exception.MessageComponentException;

/**
 * Connection that sends and receives LLP-framed messages. Both the write and read methods report
 * success through their return value.
 */
public interface LLPSocket {
	/**
	 * @param _msg
	 * @return boolean
	 * @throws MessageComponentException 
	 */
	public boolean writeMessage(String _msg) throws MessageComponentException;

	public void cleanUp();

	/**
	 * @return boolean
	 * @throws MessageComponentException 
	 */
	public boolean readMessages() throws MessageComponentException;
	
	public void start();

	public void join() throws InterruptedException;

}
