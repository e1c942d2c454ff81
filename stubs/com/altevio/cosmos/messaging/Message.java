// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.messaging;

import com.altevio.cosmos.CosmosException;

import java.util.HashMap;
import java.util.Map;

/**
 * A message of a job with its properties, kept as text.
 */
public class Message
{
	private Map<String, String> properties = new HashMap<String, String>();

	public void setProperty(String name, String value) throws CosmosException {
		properties.put(name, value);
	}

	public void setProperty(String name, int value) throws CosmosException {
		properties.put(name, String.valueOf(value));
	}

	/** The property as text, or null when unset. */
	public String getStringProperty(String name) throws CosmosException {
		return properties.get(name);
	}
}
