// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component;

/**
 * Told of each option set on the environment it was added to.
 */
public interface EnvironmentChangeListener
{
	void environmentChanged(EnvironmentChangeEvent event);
}
