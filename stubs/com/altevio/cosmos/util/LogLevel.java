// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.util;

import java.util.logging.Level;

/**
 * The engine's log levels, usable with java.util.logging.
 */
public class LogLevel extends Level
{
	public static final LogLevel LT_ERROR = new LogLevel("ERROR", Level.SEVERE.intValue());
	public static final LogLevel LT_WARN = new LogLevel("WARN", Level.WARNING.intValue());
	public static final LogLevel LT_INFO = new LogLevel("INFO", Level.INFO.intValue());
	public static final LogLevel LT_DEBUG = new LogLevel("DEBUG", Level.FINE.intValue());

	protected LogLevel(String name, int value) {
		super(name, value);
	}
}
