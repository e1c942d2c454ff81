// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component.util;

import com.altevio.cosmos.component.Environment;

/**
 * What every component base shares: the environment the engine gives before initialize().
 */
public abstract class ComponentBase
{
	private Environment environment;

	/** Called by the engine (the start, tests) before initialize(). */
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public Environment getEnvironment() {
		return environment;
	}

	/** The engine's first call; returns an ErrorCode value. */
	public abstract int initialize();
}
