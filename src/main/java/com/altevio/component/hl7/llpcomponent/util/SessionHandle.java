package com.altevio.component.hl7.llpcomponent.util;

import com.altevio.cosmos.component.Environment;

/**
 * Per-session state kept in the LLPCommonUtils map: a fixed Environment and an active flag that
 * starts true.
 */
class SessionHandle 	{
	private volatile boolean active = true;
	private Environment env;

	SessionHandle(Environment env )	{ 
		this.env = env; 
	}

	synchronized void setActive(boolean active) 	{ 
		this.active = active; 
	}

	boolean isActive()	{ 
		return active; 
	}

	Environment getEnvironment() {
		return env;
	}

}
