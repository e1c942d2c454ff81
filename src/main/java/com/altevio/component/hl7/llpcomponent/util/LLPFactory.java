/*
 * Builds the socket wrapper for an accepted connection. Only MLLP is handled, and the cache type
 * chooses between the plain and the cache-backed MLLPSocket constructor. The factory is a lazily
 * created singleton with no state.
 */
package com.altevio.component.hl7.llpcomponent.util;

import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.llpcomponent.core.MLLPSocket;

import java.net.ServerSocket;
import java.net.Socket;

public class LLPFactory {
	private static LLPFactory _instance;

	private LLPFactory() {
	}

	public static LLPFactory getInstance() {
		if (_instance == null) {
			_instance = new LLPFactory();
			return _instance;
		} else
			return _instance;
	}

	public LLPSocket getSocket(String protocolType, Socket _cSocket,
			String cacheType, boolean snpSupport, ServerSocket ss, String sessionHandle) throws MessageComponentException {
		LLPSocket _llpSocket = null;

		// Both names are trimmed and compared ignoring case, so " mllp " matches; any other
		// protocol returns null.
		if (protocolType.trim().equalsIgnoreCase("MLLP")) {
			if (cacheType.trim().equalsIgnoreCase("none")) {
				// cache is not being used. create a socket object without cache
				_llpSocket = new MLLPSocket(_cSocket, sessionHandle, snpSupport);
			} else {
				// cache is used. create a socket object with cache
				_llpSocket = new MLLPSocket(_cSocket, sessionHandle, cacheType, snpSupport,ss);
			}

		}

		return _llpSocket;
	}
}
