package com.altevio.component.hl7.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altevio.component.hl7.structureValidator.StructureValidationTest;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.OptionMetadata;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.TextMessage;
import java.util.Map;
import org.junit.Test;

/** GetSegment on an ADT^A01 validated by structure validation (control id MSG00001). */
public class GetSegmentComponentTest {

	/** The component behind the licence check, its option metadata and listener set up as the engine and initialize() would. */
	static GetSegmentComponent component() {
		GetSegmentComponent component = new GetSegmentComponent();
		Environment env = new Environment("GetSegment");
		component.setEnvironment(env);
		// The four options whose allowable values the component fills are defined under
		// "GetMessage", the name choices() looks them up by.
		for (String name : new String[] { "SegmentName", "Field", "Composite", "SubComposite" })
			env.defineOptionMetadata(name, 1, "GetMessage");
		// The licence refusal is the expected result; the listener is added only after it, and the
		// option changes made by set() reach the component through that listener.
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), component.initialize());
		env.addEnvironmentChangeListener(component);
		return component;
	}

	static void set(GetSegmentComponent component, String... options) {
		// Options come as name/value pairs; an odd count reads past the array and throws.
		for (int i = 0; i < options.length; i += 2)
			component.getEnvironment().setOption(options[i], options[i + 1]);
	}

	/** Every value getMessage gives for the control id, then its final code. */
	static String read(GetSegmentComponent component) throws Exception {
		StringBuilder values = new StringBuilder();
		TextMessage message = new TextMessage();
		message.setText("MSG00001");
		int code;
		// Each ERR_OK adds one value. Any other code ends the loop and is appended, ERR_NOSOURCE
		// by name, so a full read ends "... | NOSOURCE".
		while ((code = component.getMessage(message, null)) == ErrorCode.ERR_OK.getValue())
			values.append(message.getText()).append(" | ");
		return values.append(code == ErrorCode.ERR_NOSOURCE.getValue() ? "NOSOURCE" : String.valueOf(code)).toString();
	}

	static Map<String, String> choices(GetSegmentComponent component, String name) {
		OptionMetadata omd = component.getEnvironment().getOptionMetadata(name, "GetMessage");
		// Null when the option has no metadata, as for SubComposite once the chosen datatype has
		// no components.
		return omd == null ? null : omd.getAllowableValues();
	}

	@Test
	public void readsSegmentFieldComponentAndSubComponentValues() throws Exception {
		// The message must pass structure validation ("0") first; GetSegment then reads it by its
		// control id MSG00001.
		assertEquals("0", StructureValidationTest.validate(StructureValidationTest.validator("schema"), StructureValidationTest.ADT));
		GetSegmentComponent component = component();
		set(component, "SchemaBasePath", "schema", "Version", "2.5", "SegmentName", "NK1", "FieldRequired", "false",
				"Match", "1");
		// With Match 1 every NK1 occurrence is returned in order; Match 0, below, stops after the
		// first.
		assertEquals("NK1|1|DOE^JANE|SPO | NK1|2|DOE^JIM|CHD | NOSOURCE", read(component));
		// PID is the 4th segment of ADT_A01 (MSH SFT EVN PID), though the message's 3rd line.
		set(component, "SegmentName", "PID", "SegmentSequence", "3");
		assertEquals("NOSOURCE", read(component));
		set(component, "SegmentSequence", "4", "FieldRequired", "true", "CompositeRequired", "false", "Field", "PID.5");
		assertEquals("DOE&VAN^JOHN^A | ROE^JON | NOSOURCE", read(component));
		set(component, "Match", "0");
		assertEquals("DOE&VAN^JOHN^A | NOSOURCE", read(component));
		set(component, "CompositeRequired", "true", "Composite", "1-FN", "SubComposite Required", "false");
		assertEquals("DOE&VAN | NOSOURCE", read(component));
		// The family name: PID-5.1.1.
		set(component, "SubComposite Required", "true", "SubComposite", "1-ST");
		assertEquals("DOE | NOSOURCE", read(component));
		set(component, "Match", "1", "SubComposite", "2-ST");
		// Sub-component 2 of PID-5.1 is read for each repetition: "VAN" from DOE&VAN, and an empty
		// value from ROE, which has none.
		assertEquals("VAN |  | NOSOURCE", read(component));
		// ST has no components: the SubComposite option goes and the component itself is read.
		set(component, "Composite", "2-ST");
		assertNull(choices(component, "SubComposite"));
		assertEquals("JOHN | JON | NOSOURCE", read(component));
	}

	@Test
	public void optionChangesFillTheChoiceListsFromTheSchemas() throws Exception {
		GetSegmentComponent component = component();
		set(component, "SchemaBasePath", "schema", "Version", "2.5");
		assertEquals("[ACC, AL1, CTD, CTI, DB1, DG1, DRG, DSC, EVN, FT1, GT1, IN1, IN2, IN3, MSH, NK1, NTE, OBR, OBX, ORC, "
				+ "PD1, PDA, PID, PR1, PV1, PV2, ROL, SFT, SPM, TQ1, TQ2, UB1, UB2]",
				choices(component, "SegmentName").keySet().toString());
		set(component, "SegmentName", "EVN");
		assertEquals("{EVN.1=EVN.1 (Event Type Code), EVN.2=EVN.2 (Recorded Date/Time), EVN.3=EVN.3 (Date/Time Planned Event), "
				+ "EVN.4=EVN.4 (Event Reason Code), EVN.5=EVN.5 (Operator ID), EVN.6=EVN.6 (Event Occurred), "
				+ "EVN.7=EVN.7 (Event Facility)}", choices(component, "Field").toString());
		set(component, "Field", "EVN.7");
		assertEquals("{1-IS=1-IS (Namespace ID), 2-ST=2-ST (Universal ID), 3-ID=3-ID (Universal ID Type)}",
				choices(component, "Composite").toString());
		set(component, "SegmentName", "MSH", "Field", "MSH.9");
		assertEquals("{1-ID=1-ID (Message Code), 2-ID=2-ID (Trigger Event), 3-ID=3-ID (Message Structure)}",
				choices(component, "Composite").toString());
		set(component, "SegmentName", "PID", "Field", "PID.5", "Composite", "1-FN");
		assertEquals("{1-ST=1-ST, 2-ST=2-ST, 3-ST=3-ST, 4-ST=4-ST, 5-ST=5-ST}", choices(component, "SubComposite").toString());
		assertEquals("{true=TRUE, false=FALSE}", choices(component, "SubComposite Required").toString());
		// A datatype without components is offered as itself.
		set(component, "Field", "PID.8");
		assertEquals("{1-IS=1-IS (Coded Value for User-Defined Tables)}", choices(component, "Composite").toString());
	}
}
