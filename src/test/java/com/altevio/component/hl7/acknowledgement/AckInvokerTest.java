package com.altevio.component.hl7.acknowledgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altevio.component.hl7.acknowledgement.enhanced.HL7EnhancedAckInvoker;
import com.altevio.component.hl7.acknowledgement.standard.HL7StandardAckInvoker;
import com.altevio.component.hl7.basicValidator.core.BasicValidationComponentTest;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.InvokerComponentBase;
import com.altevio.cosmos.messaging.TextMessage;
import org.junit.Test;

/** The standard and the enhanced ACK from the properties the validators set. */
public class AckInvokerTest {

	/**
	 * MSH-7 is empty, which version 2.5 rejects. MSH-13 holds the sequence number 7.
	 */
	static final String MSH25 = "MSH|^~\\&|SAPP|SFAC|RAPP|RFAC|||ADT^A01|MSG001|P|2.5|7\rPID|1\r";
	/**
	 * EVNX1 has no field delimiter, so it fails the syntax check and not the header check.
	 */
	static final String MSH23 = "MSH|^~\\&|SAPP|SFAC|RAPP|RFAC|||ADT^A01|MSG002|T|2.3\rPID|1\rEVNX1\r";

	/** Runs the invoker as the engine does; returns the ACK with its time as NOW and CR as '\n', or the rc. */
	static String ack(InvokerComponentBase invoker, TextMessage source) throws Exception {
		invoker.setEnvironment(new Environment("Ack"));
		// The licence is refused here, yet execute below still runs and builds the ACK.
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), invoker.initialize());
		TextMessage target = new TextMessage();
		int rc = invoker instanceof HL7StandardAckInvoker ? ((HL7StandardAckInvoker) invoker).execute(source, target)
				: ((HL7EnhancedAckInvoker) invoker).execute(source, target);
		if (rc != 0) {
			assertNull(target.getText());
			return "rc " + rc;
		}
		// The ACK's MSH-7 is its first field of exactly 14 digits. It is replaced so the expected
		// text does not depend on the clock.
		return target.getText().replaceFirst("\\|\\d{14}\\|", "|NOW|").replace('\r', '\n');
	}

	/** What the engine adds to the validator's output: version, new control id, expected sequence number. */
	static TextMessage withEngineProps(TextMessage msg, String version) throws Exception {
		// The invoker reads these properties. ACK1 becomes the ACK's MSH-10, and 8 is written to
		// MSA-4.
		msg.setProperty("Version", version);
		msg.setProperty("MessageControlId", "ACK1");
		msg.setProperty("SequenceNumber", "8");
		return msg;
	}

	@Test
	public void basicValidationThenStandardAckNamesTheFaultyField() throws Exception {
		TextMessage validated = new TextMessage();
		assertTrue(BasicValidationComponentTest.validate("true", MSH25, validated).startsWith("89 CE|101|"));
		// The ACK swaps the sending and receiving application and facility. In 2.5 the location
		// goes to ERR-2 and the code to ERR-3.
		assertEquals("MSH|^~\\&|RAPP|RFAC|SAPP|SFAC|NOW||ACK|ACK1|P|2.5|7\n"
				+ "MSA|CE|MSG001|Required field missing: Date/Time Of Message|8\n"
				+ "ERR||MSH^1^7^1^1|101^Required field missing: Date/Time Of Message^HL70357",
				ack(new HL7StandardAckInvoker(), withEngineProps(validated, "2.5")));
	}

	@Test
	public void basicValidationThenEnhancedAckOfA23Message() throws Exception {
		TextMessage validated = new TextMessage();
		assertTrue(BasicValidationComponentTest.validate("true", MSH23, validated).startsWith("85 CE|101|"));
		// In 2.3 the location and code share ERR-1, with the code parts joined by '&'.
		assertEquals("MSH|^~\\&|RAPP|RFAC|SAPP|SFAC|NOW||ACK|ACK1|T|2.3\n"
				+ "MSA|CE|MSG002|Invalid Field Delimiter found|8\n"
				+ "ERR|EVN^3^1^101&Invalid Field Delimiter found&HL70357",
				ack(new HL7EnhancedAckInvoker(), withEngineProps(validated, "2.3")));
	}

	/** A source with the structure validator's kind of error properties. */
	static TextMessage errorSource(String text, String ackCode, String severity, String version) throws Exception {
		TextMessage src = new TextMessage();
		src.setText(text);
		src.setProperty("AckCode", ackCode);
		// The error code is set as a number, not as text.
		src.setProperty("ErrorCode", 102);
		src.setProperty("ErrorText", "Data type error");
		src.setProperty("SegmentId", "PID");
		src.setProperty("SegmentSequence", "2");
		src.setProperty("FieldPosition", "3");
		src.setProperty("FieldRepetition", "1");
		src.setProperty("ComponentNumber", "2");
		if (severity != null)
			src.setProperty("ErrorSeverity", severity);
		return withEngineProps(src, version);
	}

	static String lastSegments(String ack) {
		// When there is no MSA line, indexOf gives -1 and the whole ACK is returned.
		return ack.substring(ack.indexOf("\nMSA") + 1);
	}

	@Test
	public void errSegmentPerAckCodeSeverityAndVersion() throws Exception {
		// no ERR for AA and CA
		assertEquals("MSA|AA|MSG001||8", lastSegments(ack(new HL7StandardAckInvoker(), errorSource(MSH25, "AA", "E", "2.5"))));
		assertEquals("MSA|CA|MSG001||8", lastSegments(ack(new HL7EnhancedAckInvoker(), errorSource(MSH25, "CA", null, "2.5"))));
		String msa = "MSA|%s|MSG001|Data type error|8\nERR||PID^2^3^1^2|102^Data type error^HL70357";
		assertEquals(String.format(msa, "AE") + "|E",
				lastSegments(ack(new HL7StandardAckInvoker(), errorSource(MSH25, "AE", "E", "2.5"))));
		assertEquals(String.format(msa, "AR"),
				lastSegments(ack(new HL7StandardAckInvoker(), errorSource(MSH25, "AR", null, "2.5"))));
		assertEquals(String.format(msa, "CE") + "|W",
				lastSegments(ack(new HL7EnhancedAckInvoker(), errorSource(MSH25, "CE", "W", "2.5"))));
		// an empty severity is none, an unknown one is an error
		assertEquals(String.format(msa, "AE"),
				lastSegments(ack(new HL7StandardAckInvoker(), errorSource(MSH25, "AE", "", "2.5"))));
		assertEquals(String.format(msa, "CE"),
				lastSegments(ack(new HL7EnhancedAckInvoker(), errorSource(MSH25, "CE", "", "2.5"))));
		// The unknown severity "X" is written as E.
		assertEquals(String.format(msa, "CR") + "|E",
				lastSegments(ack(new HL7EnhancedAckInvoker(), errorSource(MSH25, "CR", "X", "2.5"))));
		// before 2.5: location and code in ERR-1, no severity; the ACK's version decides the layout
		assertEquals("MSA|AE|MSG001|Data type error|8\nERR|PID^2^3^102&Data type error&HL70357",
				lastSegments(ack(new HL7StandardAckInvoker(), errorSource(MSH25, "AE", "I", "2.3"))));
		assertEquals("MSA|CR|MSG002|Data type error|8\nERR|PID^2^3^102&Data type error&HL70357",
				lastSegments(ack(new HL7EnhancedAckInvoker(), errorSource(MSH23, "CR", "E", "2.3"))));
	}

	@Test
	public void missingAckCodeOrVersionIsAWriteError() throws Exception {
		for (InvokerComponentBase invoker : new InvokerComponentBase[] { new HL7StandardAckInvoker(), new HL7EnhancedAckInvoker() }) {
			TextMessage noAck = new TextMessage();
			noAck.setText(MSH25);
			noAck.setProperty("Version", "2.5");
			// A missing AckCode or Version gives ERR_WRITERR, and ack also asserts that no target
			// text was set.
			assertEquals("rc " + ErrorCode.ERR_WRITERR.getValue(), ack(invoker, noAck));
			TextMessage noVersion = new TextMessage();
			noVersion.setText(MSH25);
			noVersion.setProperty("AckCode", "AA");
			assertEquals("rc " + ErrorCode.ERR_WRITERR.getValue(), ack(invoker, noVersion));
		}
	}
}
