package com.altevio.component.hl7.util;

/**
 *         Marker interface for message continuation implementations.
 */
public interface MessageContinuation {

}
