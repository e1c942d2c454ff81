// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component;

import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine's per-component environment: options and their metadata, the last error, the log,
 * the licence and the named messages of the running job.
 */
public final class Environment
{
	private static final Logger LOG = Logger.getLogger("com.altevio.cosmos");

	private String name;
	private Map<String, String> options = new HashMap<String, String>();
	private Map<String, OptionMetadata> metadata = new LinkedHashMap<String, OptionMetadata>();
	private List<EnvironmentChangeListener> listeners = new ArrayList<EnvironmentChangeListener>();
	private Map<String, Message> messages = new HashMap<String, Message>();
	private ErrorCode lastErrorCode = ErrorCode.ERR_OK;
	private String lastErrorText;

	public Environment(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The option's value, or null when unset. */
	public String getOption(String name) {
		return options.get(name);
	}

	/** Sets the option and tells every listener. */
	public void setOption(String name, String value) {
		options.put(name, value);
		EnvironmentChangeEvent event = new EnvironmentChangeEvent(name, value);
		for (EnvironmentChangeListener listener : listeners) {
			listener.environmentChanged(event);
		}
	}

	public void addEnvironmentChangeListener(EnvironmentChangeListener listener) {
		listeners.add(listener);
	}

	/** Makes and keeps the metadata of an option (a new one replaces the old). */
	public OptionMetadata defineOptionMetadata(String name, int type, String group) {
		OptionMetadata omd = new OptionMetadata(type);
		metadata.put(group + "/" + name, omd);
		return omd;
	}

	/** The option's metadata, or null when not defined. */
	public OptionMetadata getOptionMetadata(String name, String group) {
		return metadata.get(group + "/" + name);
	}

	public void removeOptionMetadata(String name, String group) {
		metadata.remove(group + "/" + name);
	}

	/** Keeps the last error code and text, and logs them when log is true. */
	public synchronized void setError(Level level, ErrorCode code, boolean log, String text) {
		lastErrorCode = code;
		lastErrorText = text;
		if (log) {
			logMessage(level, code, text);
		}
	}

	public synchronized ErrorCode getLastErrorCode() {
		return lastErrorCode;
	}

	public synchronized String getLastErrorText() {
		return lastErrorText;
	}

	public void logMessage(Level level, ErrorCode code, String text) {
		LOG.log(level, name + " [" + code.getValue() + "] " + text);
	}

	/** The engine's licence of a feature: this stand-in has none to give, so always 0. */
	public final int getLicenseValue(String feature) {
		return 0;
	}

	/** The job's message of that name, or null when none. */
	public Message getMessage(String name) {
		return messages.get(name);
	}

	/** Makes a new text message under that name in the job. */
	public TextMessage newMessage(String name) {
		TextMessage message = new TextMessage();
		messages.put(name, message);
		return message;
	}
}
