package com.altevio.component.hl7.acknowledgement;

import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.core.HL7ErrorCode;
import com.altevio.component.hl7.core.HL7ErrorLocation;
import com.altevio.component.hl7.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the acknowledgement (ACK) of an HL7 message:
 * <pre>
 * MSH|^~\&amp;|source MSH-5|source MSH-6|source MSH-3|source MSH-4|now||ACK|control id|source MSH-11|version|source MSH-13
 * MSA|ack code|source MSH-10|error text|expected sequence number
 * ERR|...   (one per HL7ERRSegmentInfo added)
 * </pre>
 * The ACK uses the delimiters of the source message; segments are joined by CR and trailing
 * empty fields are left out. The ERR segments are laid out for the version of the ACK:
 * from 2.5 on, ERR-2 holds the location (segment^sequence^field^repetition^component^sub-component),
 * ERR-3 the code (code^text^HL70357) and ERR-4 the severity; before 2.5, ERR-1 holds the
 * location and the code in one field (segment^sequence^field^code&amp;text&amp;HL70357).
 */
public class GeneralMessageAcknowledgement {
	private static final String SEGMENT_DELIM = "\r";
	private static final String ACK_MESSAGE_TYPE = "ACK";
	private static final String ERROR_CODE_TABLE = "HL70357";

	/**
	 * Settings and ERR entries stay set between calls, and each generate call uses whatever is set
	 * at that moment. Reuse an instance only for replies that should carry the same content.
	 */
	private String ackCode;
	private String ackErrorText;
	private String expectedSequenceNum;
	private String newMessageCntrlId;
	private String version;
	/**
	 * Holds only HL7ERRSegmentInfo objects; generateACK casts each one and writes them in the
	 * order added.
	 */
	private ArrayList errSegmentInfos = new ArrayList();

	/**
	 * @param ackCode MSA-1: AA, AE, AR (application) or CA, CE, CR (accept)
	 */
	public void setAckCode(String ackCode) {
		this.ackCode = ackCode;
	}

	/**
	 * @param ackErrorText MSA-3
	 */
	public void setAckErrorText(String ackErrorText) {
		this.ackErrorText = ackErrorText;
	}

	/**
	 * @param expectedSequenceNum MSA-4, the sequence number the receiver expects next
	 */
	public void setExpectedSequenceNum(String expectedSequenceNum) {
		this.expectedSequenceNum = expectedSequenceNum;
	}

	/**
	 * @param newMessageCntrlId MSH-10 of the ACK; when null the source's MSH-10 is used
	 */
	public void setNewMessageCntrlId(String newMessageCntrlId) {
		this.newMessageCntrlId = newMessageCntrlId;
	}

	/**
	 * @param version MSH-12 of the ACK; when null the source's MSH-12 is used
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Adds one ERR segment to the ACK
	 */
	public void addERRSegmentInfo(HL7ERRSegmentInfo info) {
		errSegmentInfos.add(info);
	}

	/**
	 * Builds the application ACK (AA, AE or AR) of the source message
	 * @param message source message text
	 * @return the ACK text
	 * @throws ValidationException when the source message has no MSH segment
	 */
	public String generateApplicationACK(String message) throws ValidationException {
		// Same text as generateAcceptACK: the kind of ACK comes only from the code given to
		// setAckCode.
		return generateACK(message);
	}

	/**
	 * Builds the accept ACK (CA, CE or CR) of the source message
	 * @param message source message text
	 * @return the ACK text
	 * @throws ValidationException when the source message has no MSH segment
	 */
	public String generateAcceptACK(String message) throws ValidationException {
		return generateACK(message);
	}

	private String generateACK(String message) throws ValidationException {
		String sourceMSH = CommonUtils.getMSH(message);
		char[] delims = CommonUtils.getDelimiters(sourceMSH);
		// index i holds MSH-(i+1), as CommonUtils.splitMSH gives it
		String[] src = CommonUtils.splitField(sourceMSH, delims[0]);
		String ackVersion = (version != null) ? version : field(src, 11);

		// msh[i] is MSH-i of the ACK. Joining "MSH" and the encoding characters with the field
		// separator writes MSH-1 as the separator itself, giving MSH|^~\&.
		String[] msh = new String[13];
		msh[0] = "MSH";
		msh[1] = field(src, 1);		// encoding characters
		msh[2] = field(src, 4);		// sending application <- receiving application
		msh[3] = field(src, 5);		// sending facility <- receiving facility
		msh[4] = field(src, 2);		// receiving application <- sending application
		msh[5] = field(src, 3);		// receiving facility <- sending facility
		// A new formatter on each call, since SimpleDateFormat instances must not be shared
		// between threads. It gives 14 digits to the second, in the JVM's default time zone.
		msh[6] = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		msh[7] = "";
		msh[8] = ACK_MESSAGE_TYPE;
		msh[9] = (newMessageCntrlId != null) ? newMessageCntrlId : field(src, 9);
		msh[10] = field(src, 10);	// processing id
		msh[11] = ackVersion;
		msh[12] = field(src, 12);	// sequence number
		StringBuffer ack = new StringBuffer(join(msh, delims[0]));

		// MSA-2 always echoes the source control id, even when the ACK gets a new one. Null
		// settings come out empty, and trailing ones are dropped.
		String[] msa = {"MSA", ackCode, field(src, 9), ackErrorText, expectedSequenceNum};
		ack.append(SEGMENT_DELIM).append(join(msa, delims[0]));

		// Only the first component of the version counts: 2.5.1^xyz is read as 2.5.1.
		boolean v25 = isVersion25OrLater(CommonUtils.splitField(ackVersion, delims[1])[0]);
		for (int i = 0; i < errSegmentInfos.size(); i++) {
			HL7ERRSegmentInfo info = (HL7ERRSegmentInfo)errSegmentInfos.get(i);
			ack.append(SEGMENT_DELIM).append(buildERR(info, delims, v25));
		}
		return ack.toString();
	}

	/**
	 * Lays out one ERR segment; delims as CommonUtils.getDelimiters gives them
	 */
	private String buildERR(HL7ERRSegmentInfo info, char[] delims, boolean v25) {
		HL7ErrorLocation loc = info.getErrLocation();
		HL7ErrorCode code = info.getErrCode();
		// Example of the 2.5 form, with location PID/1/3, code 101 with text T and severity E:
		// ERR||PID^1^3|101^T^HL70357|E. ERR-1 stays empty.
		if (v25) {
			String location = "";
			if (loc != null)
				location = join(new String[] {loc.getSegmentId(), loc.getSegmentSequence(), loc.getFieldPosition(),
						loc.getFieldRepetition(), loc.getComponentNumber(), loc.getSubComponentNumber()}, delims[1]);
			String errCode = "";
			if (code != null)
				errCode = join(new String[] {code.getId(), code.getText(), ERROR_CODE_TABLE}, delims[1]);
			String severity = "";
			if (info.getErrSeverity() != null)
				severity = String.valueOf(info.getErrSeverity().getSeverityChar());
			return join(new String[] {"ERR", "", location, errCode, severity}, delims[0]);
		}
		// Before 2.5 there is no place for repetition, component, sub-component or severity, so
		// only the first three location parts are written.
		String errCode = "";
		if (code != null)
			errCode = join(new String[] {code.getId(), code.getText(), ERROR_CODE_TABLE}, delims[4]);
		String[] eld = new String[4];
		if (loc != null) {
			eld[0] = loc.getSegmentId();
			eld[1] = loc.getSegmentSequence();
			eld[2] = loc.getFieldPosition();
		}
		eld[3] = errCode;
		// Example: PID/1/3 with code 101 and text T gives ERR|PID^1^3^101&T&HL70357; with nothing
		// set, just ERR.
		return join(new String[] {"ERR", join(eld, delims[1])}, delims[0]);
	}

	/**
	 * true for versions 2.5 and later (2.5, 2.5.1, 2.6 ...); false for earlier versions and for
	 * a version that does not read as major.minor
	 */
	private static boolean isVersion25OrLater(String version) {
		// Examples: "2.3.1" is false, "2.5" and "2.5.1" are true, "3" is true, "2" is false (minor
		// 0), and "v2.5" is false.
		String[] parts = version.trim().split("\\.");
		try {
			int major = Integer.parseInt(parts[0]);
			int minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
			return major > 2 || (major == 2 && minor >= 5);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns fields[index], or an empty string when the segment is shorter
	 */
	private static String field(String[] fields, int index) {
		// index is always a constant here, so it is never negative.
		return (index < fields.length) ? fields[index] : "";
	}

	/**
	 * Joins the parts with the delimiter; a null part is empty and trailing empty parts are left out
	 */
	private static String join(String[] parts, char delim) {
		// Part 0 is always kept, even when empty, so an all-empty array gives "". Inner empty
		// parts keep their place: {"A", null, "C"} with '^' gives A^^C.
		int last = parts.length - 1;
		while (last > 0 && (parts[last] == null || parts[last].length() == 0))
			last--;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i <= last; i++) {
			if (i > 0)
				sb.append(delim);
			if (parts[i] != null)
				sb.append(parts[i]);
		}
		return sb.toString();
	}
}
