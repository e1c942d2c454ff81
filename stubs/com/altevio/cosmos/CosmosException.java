// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos;

/**
 * The engine's checked exception.
 */
public class CosmosException extends Exception
{
	public CosmosException(String message) {
		super(message);
	}
}
