package com.altevio.component.hl7.llpcomponent.exception;

/**
 * Exception to provide explicit information to the user
 * 
 * 
 */
public class LLPRuntimeException extends RuntimeException {
    /**
     * string to hold the error message
     */
	private String _error;
	
    /**
     * creates the exception with the message supplied   
     */
	public LLPRuntimeException(String error) {
		// The superclass keeps it too, so getMessage() reports it.
		super(error);
		_error = error;
	}
	
    /**
     * creates the exception with NO message
     */
	public LLPRuntimeException(){
		// no message    
	}
	
}
