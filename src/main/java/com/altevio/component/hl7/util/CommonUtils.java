package com.altevio.component.hl7.util;

import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.core.HL7ErrorLocation;

import java.util.regex.Pattern;

/**
 * Helpers on the text of an HL7 message: segment and field delimiters, the MSH and MSA
 * segments and the message keys read from them.
 * What the message lacks raises a ValidationException carrying an HL7 error code.
 */
public class CommonUtils {

	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String CRLF = "\r\n";

	/** HL7 error code: segment sequence error (a required segment is missing) */
	private static final int SEGMENT_SEQUENCE_ERROR = 100;
	/** HL7 error code: required field missing */
	private static final int REQUIRED_FIELD_MISSING = 101;

	/** HL7 default encoding characters: component, repetition, escape, sub-component */
	private static final String DEFAULT_ENCODING_CHARS = "^~\\&";

	/**
	 * Returns the segment terminator the message uses: CR, LF or CRLF, whichever ends its
	 * first segment; CR for a message of one segment with no terminator.
	 * @param msg message text
	 * @return the segment delimiter
	 */
	public static String getSegmentDelimiter(String msg) {
		// Only the first CR or LF in the message decides. "A\r\nB\rC" gives CRLF, and an empty
		// message gives CR.
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			if (c == '\r') {
				// A CR followed by LF is read as one CRLF terminator, not as a bare CR.
				if (i + 1 < msg.length() && msg.charAt(i + 1) == '\n')
					return CRLF;
				return CR;
			}
			if (c == '\n')
				return LF;
		}
		return CR;
	}

	/**
	 * Returns the MSH segment of the message, without its terminator
	 * @param msg message text
	 * @throws ValidationException (101) when the message has no MSH segment
	 */
	public static String getMSH(String msg) throws ValidationException {
		return getMSH(msg, getSegmentDelimiter(msg));
	}

	/**
	 * Returns the MSH segment of the message, without its terminator
	 * @param msg message text
	 * @param segmentDelim the segment delimiter of the message
	 * @throws ValidationException (101) when the message has no MSH segment
	 */
	public static String getMSH(String msg, String segmentDelim) throws ValidationException {
		// A message without an MSH segment is reported as a missing required field (101), not as a
		// sequence error.
		String segment = findSegment(msg, segmentDelim, "MSH");
		if (segment == null)
			throw new ValidationException(REQUIRED_FIELD_MISSING, "MSH segment is missing");
		return segment;
	}

	/**
	 * Reads the delimiters from the MSH segment: the field delimiter (MSH-1) and the encoding
	 * characters (MSH-2). An encoding character that MSH-2 does not hold is given its HL7
	 * default (^~\&), so a short MSH-2 is left for the header check to report.
	 * @param msh the MSH segment
	 * @return field, component, repetition, escape and sub-component delimiters, in this order
	 * @throws ValidationException (101) when the MSH segment holds no field delimiter
	 */
	public static char[] getDelimiters(String msh) throws ValidationException {
		// The segment needs at least "MSH" and one more character, which is taken as the field
		// delimiter.
		if (msh.length() < 4)
			throw new ValidationException(REQUIRED_FIELD_MISSING, "Required field missing: Field Separator");
		char[] delims = new char[5];
		delims[0] = msh.charAt(3);
		// MSH-2 runs from index 4 to the next field delimiter, or to the end of the segment when
		// there is none.
		int end = msh.indexOf(delims[0], 4);
		String encChars = (end == -1) ? msh.substring(4) : msh.substring(4, end);
		// "MSH|^~|A" gives '|', '^', '~', '\\', '&': the missing escape and sub-component
		// characters take their defaults. Characters after the fourth are ignored.
		for (int i = 0; i < 4; i++)
			delims[i + 1] = (i < encChars.length()) ? encChars.charAt(i) : DEFAULT_ENCODING_CHARS.charAt(i);
		return delims;
	}

	/**
	 * Splits a segment (or any text) on '|'
	 * @param data text to split
	 * @return the fields; index 0 holds the segment name
	 */
	public static String[] splitField(String data) {
		return splitField(data, '|');
	}

	/**
	 * Splits a segment (or any text) on the given delimiter. Empty fields, trailing ones too,
	 * are kept, so each field keeps its position.
	 * @param data text to split
	 * @param delim the delimiter
	 * @return the fields; index 0 holds the segment name
	 */
	public static String[] splitField(String data, char delim) {
		// The limit -1 keeps trailing empty fields, so "A|B||" gives four fields: "A", "B", "",
		// "".
		return data.split(Pattern.quote(String.valueOf(delim)), -1);
	}

	/**
	 * Splits the MSH segment of the message on its field delimiter. Index 0 holds "MSH", where
	 * MSH-1 (the field delimiter itself) stands; from index 1 on, index i holds MSH-(i+1):
	 * 1 the encoding characters, 8 the message type, 9 the control id, 11 the version,
	 * 12 the sequence number.
	 * @param message message text
	 * @throws ValidationException when the message has no MSH segment
	 */
	public static String[] splitMSH(String message) throws ValidationException {
		String msh = getMSH(message);
		// The split uses the delimiter from MSH-1 rather than '|', so a message with another field
		// delimiter still splits.
		return splitField(msh, getDelimiters(msh)[0]);
	}

	/**
	 * Splits the message into its segments
	 * @param msg message text
	 * @param segmentDelim the segment delimiter of the message
	 * @return the segments, without their terminators
	 */
	public static String[] splitSegments(String msg, String segmentDelim) {
		// String.split without a limit drops trailing empty strings, so a final terminator adds no
		// empty segment. A blank line in the middle gives an empty segment.
		return msg.split(Pattern.quote(segmentDelim));
	}

	/**
	 * Returns the MSA segment of the message, without its terminator
	 * @param msg message text
	 * @throws ValidationException (100) when the message has no MSA segment
	 */
	public static String getMSA(String msg) throws ValidationException {
		String segment = findSegment(msg, getSegmentDelimiter(msg), "MSA");
		if (segment == null)
			throw new ValidationException(SEGMENT_SEQUENCE_ERROR, "MSA segment is missing");
		return segment;
	}

	/**
	 * @param msg message text
	 * @return true when the message has an MSA segment
	 */
	public static boolean isACKMessage(String msg) {
		return findSegment(msg, getSegmentDelimiter(msg), "MSA") != null;
	}

	/**
	 * @param msg message text
	 * @return true when the message type (first component of MSH-9) is ACK
	 * @throws ValidationException when the message has no MSH segment
	 */
	public static boolean isStdACKMessage(String msg) throws ValidationException {
		String msh = getMSH(msg);
		char[] delims = getDelimiters(msh);
		String[] fields = splitField(msh, delims[0]);
		// Fewer than nine fields means there is no MSH-9, so the message is not treated as an ACK.
		if (fields.length < 9)
			return false;
		// fields[8] is MSH-9. Its first component is compared exactly, so "ACK^A01" matches and
		// "ack" does not.
		return splitField(fields[8], delims[1])[0].equals("ACK");
	}

	/**
	 * Returns the message control id (MSH-10), the key of the message
	 * @param msg message text
	 * @throws ValidationException (101) when the message has no MSH segment or no MSH-10
	 */
	public static String getMessageKey(String msg) throws ValidationException {
		String[] fields = splitMSH(msg);
		// fields[9] is MSH-10. For "MSH|^~\\&|A|B|C|D|T||ADT^A01|MSG001|P|2.5" it is "MSG001".
		if (fields.length < 10 || fields[9].length() == 0)
			throw new ValidationException(REQUIRED_FIELD_MISSING, "Required field missing: Message Control ID");
		return fields[9];
	}

	/**
	 * Returns the control id of the message this one answers (MSA-2)
	 * @param msg message text
	 * @throws ValidationException when the message has no MSH or MSA segment (100) or no MSA-2 (101)
	 */
	public static String getRequestMessageKey(String msg) throws ValidationException {
		// The MSH is read first, so a message lacking both segments reports the missing MSH. The
		// MSA is split on the MSH's field delimiter.
		char fieldDelim = getDelimiters(getMSH(msg))[0];
		String[] fields = splitField(getMSA(msg), fieldDelim);
		if (fields.length < 3 || fields[2].length() == 0)
			throw new ValidationException(REQUIRED_FIELD_MISSING, "Required field missing: MSA Message Control ID");
		// fields[2] is MSA-2, since index 0 holds "MSA".
		return fields[2];
	}

	/**
	 * Makes an error location; any part may be null
	 */
	public static HL7ErrorLocation createErrorLocation(String segmentId, String segmentSequence,
			String fieldPosition, String fieldRepetition, String componentNumber, String subComponentNumber) {
		HL7ErrorLocation errorLoc = new HL7ErrorLocation();
		errorLoc.setSegmentId(segmentId);
		errorLoc.setSegmentSequence(segmentSequence);
		errorLoc.setFieldPosition(fieldPosition);
		errorLoc.setFieldRepetition(fieldRepetition);
		errorLoc.setComponentNumber(componentNumber);
		errorLoc.setSubComponentNumber(subComponentNumber);
		return errorLoc;
	}

	/**
	 * Returns the first segment named name, or null when the message has none
	 */
	private static String findSegment(String msg, String segmentDelim, String name) {
		String[] segments = splitSegments(msg, segmentDelim);
		for (int i = 0; i < segments.length; i++) {
			// A segment matches when its text begins with the name, and the first match wins.
			if (segments[i].startsWith(name))
				return segments[i];
		}
		return null;
	}
}
