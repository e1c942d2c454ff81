package com.altevio.component.exception;

/**
 * A message cache could not be had or used.
 */
public class CacheException extends MessageComponentException {

	/**
	 * Carries a message only; no constructor here takes a cause.
	 */
	public CacheException(String message) {
		super(message);
	}
}
