// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.messaging;

import com.altevio.cosmos.CosmosException;

/**
 * A message whose body is text.
 */
public class TextMessage extends Message
{
	private String text;

	public String getText() throws CosmosException {
		return text;
	}

	public void setText(String text) throws CosmosException {
		this.text = text;
	}

	public void clearBody() throws CosmosException {
		text = null;
	}
}
