package com.altevio.component.hl7.structureValidator;

import static org.junit.Assert.assertEquals;

import com.altevio.component.hl7.helper.Library;
import com.altevio.component.hl7.structureValidator.core.StructureValidationComponent;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.TextMessage;
import org.junit.Test;

/** Structure validation of HL7 2.5 messages against the shipped schemas (SchemaBasePath "schema"). */
public class StructureValidationTest {

	public static final String ADT = "MSH|^~\\&|SENDAPP|SENDFAC|RECAPP|RECFAC|20240101120000||ADT^A01^ADT_A01|MSG00001|P|2.5\r"
			+ "EVN|A01|20240101120000\r"
			+ "PID|1||12345^^^HOSP^MR||DOE&VAN^JOHN^A~ROE^JON||19800101|M\r"
			+ "NK1|1|DOE^JANE|SPO\r"
			+ "NK1|2|DOE^JIM|CHD\r"
			+ "PV1|1|I|WARD^101^1";
	static final String ORU = "MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240101120000||ORU^R01^ORU_R01|MSG00002|P|2.5\r"
			+ "PID|1||12345^^^HOSP^MR||DOE^JOHN\r"
			+ "PV1|1|O\r"
			+ "ORC|RE|ORD1\r"
			+ "OBR|1|ORD1|FIL1|GLU^Glucose^L\r"
			+ "NTE|1||Fasting sample\r"
			+ "NTE|2||Second note\r"
			+ "CTD|CP^Contact person|DOE^JANE\r"
			+ "OBX|1|NM|GLU^Glucose^L||5.5|mmol/L|||||F\r"
			+ "NTE|1||Within range";

	/** A component as the engine leaves it after initialize(), refused by the licence check. */
	public static StructureValidationComponent validator(String schemaBasePath) {
		StructureValidationComponent component = new StructureValidationComponent();
		component.setEnvironment(new Environment("StructureValidation"));
		component.getEnvironment().setOption("SchemaBasePath", schemaBasePath);
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), component.initialize());
		return component;
	}

	/** Validates text with execute and gives the target: its text, then the properties asked for. */
	public static String validate(StructureValidationComponent component, String text, String... properties) throws Exception {
		TextMessage source = new TextMessage();
		source.setText(text);
		TextMessage target = new TextMessage();
		StringBuilder result = new StringBuilder().append(component.execute(source, target));
		assertEquals(text, target.getText());
		for (String property : properties)
			result.append(' ').append(property).append('=').append(target.getStringProperty(property));
		return result.toString();
	}

	static final String[] AT = { "ErrorCode", "AckCode", "SegmentId", "SegmentSequence", "FieldPosition", "ComponentNumber" };

	@Test
	public void validAdtA01IsAcceptedAndKeptUnderItsControlId() throws Exception {
		assertEquals("0 AckCode=AA ErrorCode=0 OriginalMsgControlId=MSG00001",
				validate(validator("schema"), ADT, "AckCode", "ErrorCode", "OriginalMsgControlId"));
	}

	@Test
	public void segmentSequenceAndExtraSegmentErrors() throws Exception {
		StructureValidationComponent component = validator("schema");
		assertEquals("88 ErrorCode=100 AckCode=AE SegmentId=EVN SegmentSequence=2 FieldPosition=null ComponentNumber=null",
				validate(component, ADT.replace("EVN|A01|20240101120000\r", ""), AT));
		assertEquals("88 ErrorText=Line: 7, Extra segment present.",
				validate(component, ADT + "\rZZZ|1", "ErrorText"));
		assertEquals("88 ErrorCode=100 AckCode=AE SegmentId=PID SegmentSequence=3 FieldPosition=8 ComponentNumber=null",
				validate(component, ADT.replace("|M\r", "|M~F\r"), AT));
	}

	@Test
	public void requiredFieldAndComponentErrors() throws Exception {
		StructureValidationComponent component = validator("schema");
		assertEquals("88 ErrorCode=101 AckCode=AE SegmentId=EVN SegmentSequence=2 FieldPosition=2 ComponentNumber=null",
				validate(component, ADT.replace("EVN|A01|20240101120000", "EVN|A01||20240101"), AT));
		// PID-5 is required: a value whose components are all empty is missing.
		assertEquals("88 ErrorText=Line: 3, Segment. PID, Required Field Missing : PID.5 (Patient Name)",
				validate(component, ADT.replace("DOE&VAN^JOHN^A~ROE^JON", "^"), "ErrorText"));
		assertEquals("88 ErrorCode=101 AckCode=AE SegmentId=MSH SegmentSequence=1 FieldPosition=1 ComponentNumber=1",
				validate(component, "EVN|A01|20240101120000", AT));
	}

	@Test
	public void tableLengthMessageTypeEventAndVersionErrors() throws Exception {
		StructureValidationComponent component = validator("schema");
		assertEquals("88 ErrorCode=103 AckCode=AE SegmentId=EVN SegmentSequence=2 FieldPosition=1 ComponentNumber=1",
				validate(component, ADT.replace("EVN|A01", "EVN|X99"), AT));
		assertEquals("88 ErrorCode=150 AckCode=AE SegmentId=PID SegmentSequence=3 FieldPosition=8 ComponentNumber=null",
				validate(component, ADT.replace("|M\r", "|MALE\r"), AT));
		assertEquals("88 ErrorCode=200 AckCode=AR", validate(component, ADT.replace("ADT^A01^", "XYZ^A01^"), "ErrorCode", "AckCode"));
		// In table 0003 but in no shipped structure.
		assertEquals("88 ErrorCode=200 AckCode=AR", validate(component, ADT.replace("ADT^A01^", "ADT^A02^"), "ErrorCode", "AckCode"));
		assertEquals("88 ErrorCode=201 AckCode=AR", validate(component, ADT.replace("ADT^A01^", "ADT^X01^"), "ErrorCode", "AckCode"));
		assertEquals("88 ErrorCode=203 AckCode=AR", validate(component, ADT.replace("|P|2.5", "|P|2.9"), "ErrorCode", "AckCode"));
	}

	@Test
	public void oruR01NestedGroupsAndASecondMessageWithItsOwnLineNumbers() throws Exception {
		StructureValidationComponent component = validator("schema");
		// CTD after the order's NTE segments, an OBSERVATION group with its NTE.
		assertEquals("0 AckCode=AA OriginalMsgControlId=MSG00002", validate(component, ORU, "AckCode", "OriginalMsgControlId"));
		// OBR is required in ORDER_OBSERVATION; the same parser counts this message from line 1.
		assertEquals("88 ErrorText=Line: 5, Segment Sequence Error. Required Segment missing : OBR SegmentSequence=5",
				validate(component, ORU.replace("OBR|1|ORD1|FIL1|GLU^Glucose^L\r", ""), "ErrorText", "SegmentSequence"));
	}

	/**
	 * maxOccurs, a required repeatable segment after a repeated one and a required component, on a tiny 2.1 schema;
	 * then in a group, and a choice group's segment ending the text.
	 */
	@Test
	public void maxOccursRepeatCountAndRequiredComponent() throws Exception {
		// The schema base path is kept once per process: point it at the tiny schema for this test only.
		Library library = Library.getInstance();
		String base = library.getBaseSchemaPath();
		library.setBaseSchemaPath("src/test/resources/schema-rules");
		try {
			StructureValidationComponent component = validator("src/test/resources/schema-rules");
			String msh = "MSH|^~\\&|||||||ADT^A01|T1|P|2.1\r";
			// messages.xml: MSH, ZAA (repeatable, maxOccurs 2), ZBB (required, repeatable), ZCC (optional).
			assertEquals("0 AckCode=AA", validate(component, msh + "ZAA|a\rZAA|b\rZBB|c", "AckCode"));
			assertEquals("88 ErrorText=Line: 4, Segment Sequence Error. Segment ZAA repeats more than the MaxOccurs specified",
					validate(component, msh + "ZAA|a\rZAA|b\rZAA|c\rZBB|d", "ErrorText"));
			assertEquals("88 ErrorText=Line: 4, Segment Sequence Error. Required Segment missing : ZBB",
					validate(component, msh + "ZAA|a\rZAA|b\rZCC|c", "ErrorText"));
			// Component 1 of datatype XX is required.
			assertEquals("88 ErrorCode=101 AckCode=AE SegmentId=ZAA SegmentSequence=2 FieldPosition=1 ComponentNumber=1",
					validate(component, msh + "ZAA|^x\rZBB|c", AT));
			// ADT^A02: MSH, a group of ZAA (repeatable, maxOccurs 2) and ZBB, then a choice of ZBB or ZCC.
			String grp = msh.replace("A01", "A02");
			assertEquals("0 AckCode=AA", validate(component, grp + "ZAA|a\rZBB|b\rZCC|c", "AckCode"));
			assertEquals("88 ErrorText=Line: 4, Segment Sequence Error. Segment ZAA repeats more than the MaxOccurs specified",
					validate(component, grp + "ZAA|a\rZAA|b\rZAA|c\rZBB|d\rZCC|e", "ErrorText"));
		} finally {
			library.setBaseSchemaPath(base);
		}
	}
}
