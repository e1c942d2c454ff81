package com.altevio.component.util;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.util.LogLevel;

/**
 * Writes the components' log lines through their environment.
 */
public class ComponentLogger {
	private static final ComponentLogger logger = new ComponentLogger();

	private ComponentLogger() {
	}

	public static ComponentLogger getInstance() {
		// The logger holds no state; each line goes to the environment passed in.
		return logger;
	}

	public void writeToLog(Environment env, LogLevel level, ErrorCode code, String text) {
		env.logMessage(level, code, text);
	}
}
