package com.altevio.component.hl7.basicValidator.core;

import static org.junit.Assert.assertEquals;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.TextMessage;
import org.junit.Test;

/** MSH header check and the optional syntax check, behind the licence check. */
public class BasicValidationComponentTest {

	/**
	 * The properties are joined in this order.
	 */
	static final String[] PROPS = { "AckCode", "ErrorCode", "ErrorText", "SegmentId", "SegmentSequence",
			"FieldPosition", "FieldRepetition", "ComponentNumber", "SubComponentNumber" };

	static final String GOOD = "MSH|^~\\&|SAPP|SFAC|RAPP|RFAC|20240101120000||ADT^A01|MSG001|P|2.5\rPID|1||123\r";

	/** Runs the component as the engine does; returns "rc AckCode|ErrorCode|...", the set properties only. */
	public static String validate(String syntaxCheck, String text, TextMessage target) throws Exception {
		BasicValidationComponent bv = new BasicValidationComponent();
		Environment env = new Environment("BasicValidation");
		bv.setEnvironment(env);
		env.setOption("SyntaxCheck", syntaxCheck);
		// The licence is refused here, yet execute below still runs the checks.
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), bv.initialize());
		TextMessage source = new TextMessage();
		source.setText(text);
		int rc = bv.execute(source, target);
		// The component passes the message text through unchanged.
		assertEquals(text, target.getText());
		StringBuilder sb = new StringBuilder(rc + " ");
		for (String p : PROPS)
			if (target.getStringProperty(p) != null)
				sb.append(sb.length() > 3 ? "|" : "").append(target.getStringProperty(p));
		return sb.toString();
	}

	static String validate(String syntaxCheck, String text) throws Exception {
		return validate(syntaxCheck, text, new TextMessage());
	}

	@Test
	public void goodMessageIsAcceptedWithAndWithoutSyntaxCheck() throws Exception {
		assertEquals("0 AA", validate("true", GOOD));
		assertEquals("0 AA", validate("false", GOOD));
		// without the syntax check a broken segment name goes through
		assertEquals("0 AA", validate("false", GOOD + "EVNX1\r"));
	}

	@Test
	public void headerErrorsGiveCodeTextAndLocation() throws Exception {
		// Header errors give rc 89 and the location MSH|1|field|1|1. Syntax errors give rc 85.
		assertEquals("89 CE|101|MSH segment is missing|MSH|1|1|1|1", validate("true", "PID|1||123\r"));
		assertEquals("89 CE|150|Invalid Field Delimiter : A|MSH|1|1|1|1", validate("true", "MSHA^~\\&ASAPP\r"));
		// Five encoding characters fail MSH-2, so the location names field 2.
		assertEquals("89 CE|101|Required field missing:  Encoding Characters|MSH|1|2|1|1",
				validate("true", "MSH|^~\\&#|A|B|C|D|20240101||ADT^A01|M1|P|2.5\r"));
		// Without MSH-12 the version check reports field 12.
		assertEquals("89 CE|101|Required field missing: Version ID|MSH|1|12|1|1",
				validate("true", "MSH|^~\\&|A|B|C|D|20240101||ADT^A01|M1|P\r"));
		// 2.4 and 2.5 need MSH-7, 2.3 does not
		assertEquals("89 CE|101|Required field missing: Date/Time Of Message|MSH|1|7|1|1",
				validate("false", "MSH|^~\\&|A|B|C|D|||ADT^A01|M1|P|2.4\r"));
		assertEquals("0 AA", validate("false", "MSH|^~\\&|A|B|C|D|||ADT^A01|M1|P|2.3\r"));
		assertEquals("89 CE|101|Required field missing: Message Control ID|MSH|1|10|1|1",
				validate("false", "MSH|^~\\&|A|B|C|D|20240101||ADT^A01||P|2.5\r"));
	}

	@Test
	public void syntaxErrorsGiveCodeTextAndLocation() throws Exception {
		// an error given by its text alone is 207, a commit reject, with no location
		assertEquals("85 CR|207|Segment name cannot contain any of the encoding characters",
				validate("true", GOOD + "P^D|1\r"));
		assertEquals("85 CE|101|Invalid Field Delimiter found|EVN|3|1", validate("true", GOOD + "EVNX1\r"));
		assertEquals("85 CE|101|Unable to find Field delimiter|EVN|3|1", validate("true", GOOD + "EVN\r"));
		// a blank line or a short segment is a syntax error too
		assertEquals("85 CE|101|Unable to find Field delimiter||3|1", validate("true", GOOD + "\rEVN|1\r"));
		assertEquals("85 CE|101|Unable to find Field delimiter|EV|3|1", validate("true", GOOD + "EV\r"));
	}
}
