// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component;

/**
 * An option set on an environment: its name and its new value.
 */
public class EnvironmentChangeEvent
{
	private String optionName;
	private String newValue;

	public EnvironmentChangeEvent(String optionName, String newValue) {
		this.optionName = optionName;
		this.newValue = newValue;
	}

	public String getOptionName() {
		return optionName;
	}

	public String getNewValue() {
		return newValue;
	}
}
