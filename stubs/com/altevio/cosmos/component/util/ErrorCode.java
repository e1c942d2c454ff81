// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named error code with its value and description; components register their own.
 */
public class ErrorCode
{
	private static final Map<String, ErrorCode> CODES = new ConcurrentHashMap<String, ErrorCode>();

	public static final ErrorCode ERR_OK = addErrorCode("ERR_OK", 0, "No error");
	public static final ErrorCode ERR_CREATERR = addErrorCode("ERR_CREATERR", 1, "Create error");
	public static final ErrorCode ERR_READERR = addErrorCode("ERR_READERR", 2, "Read error");
	public static final ErrorCode ERR_WRITERR = addErrorCode("ERR_WRITERR", 3, "Write error");
	public static final ErrorCode ERR_CLOSERR = addErrorCode("ERR_CLOSERR", 4, "Close error");
	public static final ErrorCode ERR_LICENSING = addErrorCode("ERR_LICENSING", 5, "Not licensed");
	public static final ErrorCode ERR_UNSPECIFIED = addErrorCode("ERR_UNSPECIFIED", 6, "Unspecified error");
	public static final ErrorCode ERR_INVALID = addErrorCode("ERR_INVALID", 7, "Invalid data");
	public static final ErrorCode ERR_BADOPTIONVALUE = addErrorCode("ERR_BADOPTIONVALUE", 8, "Bad option value");
	public static final ErrorCode ERR_NOSOURCE = addErrorCode("ERR_NOSOURCE", 9, "No source data");
	public static final ErrorCode ERR_BADTYPE = addErrorCode("ERR_BADTYPE", 10, "Bad type");

	private int value;
	private String description;

	private ErrorCode(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/** Registers a code under the name (replacing one of that name) and returns it. */
	public static ErrorCode addErrorCode(String name, int value, String description) {
		ErrorCode code = new ErrorCode(value, description);
		CODES.put(name, code);
		return code;
	}

	/** The code registered under the name, or null. */
	public static ErrorCode getByName(String name) {
		return CODES.get(name);
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
