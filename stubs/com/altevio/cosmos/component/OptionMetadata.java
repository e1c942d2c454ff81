// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How an option shows: alias, type, default value, description and its allowable values
 * (value to label, in the order added).
 */
public class OptionMetadata
{
	private int type;
	private String alias;
	private String defaultValue;
	private String description;
	private Map<String, String> allowableValues = new LinkedHashMap<String, String>();

	OptionMetadata(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addAllowableValue(String value, String label) {
		allowableValues.put(value, label);
	}

	public void clearAllowableValues() {
		allowableValues.clear();
	}

	/** The choice list, value to label; what a user of the engine would see. */
	public Map<String, String> getAllowableValues() {
		return allowableValues;
	}
}
