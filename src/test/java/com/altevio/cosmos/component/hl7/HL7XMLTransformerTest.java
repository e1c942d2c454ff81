package com.altevio.cosmos.component.hl7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.parser.XMLParser;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.TransformerComponentBase;
import com.altevio.cosmos.messaging.TextMessage;
import java.lang.reflect.Field;
import java.util.Hashtable;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import org.junit.Test;

/** HL7 to HL7 v2 XML and back, the validate option, XSLT into a named message. */
public class HL7XMLTransformerTest {

	private static final String ADT25 = "MSH|^~\\&|ADMIT|WARD|LAB|HOSP|20240102030405||ADT^A01^ADT_A01|MSG0001|P|2.5\r"
			+ "EVN|A01|20240102030405\rPID|1||12345^^^HOSP^MR||Doe^John^Q||19800101|M\rPV1|1|I|W1^101^A\r";
	private static final String ADT23 = "MSH|^~\\&|ADMIT|WARD|LAB|HOSP|20240102030405||ADT^A04|MSG0002|P|2.3\r"
			+ "EVN|A04|20240102030405\rPID|1||999^^^HOSP||Roe^Jane||19700505|F\r";
	private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";

	/** Refused by the licence check, then given the state initialize() builds after it. */
	private static <T extends TransformerComponentBase> T behindLicence(T t, Environment env) throws Exception {
		t.setEnvironment(env);
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), t.initialize());
		if (field(t, "transMap").get(null) == null) {
			field(t, "transMap").set(null, new Hashtable());
		}
		PipeParser pipe = new PipeParser();
		pipe.setValidationContext(new NoRuleValidation());
		field(t, "pipeParser").set(t, pipe);
		if (t instanceof XMLToHL7Transformer) {
			XMLParser xml = new NoRuleXMLParser();
			xml.setValidationContext(new NoRuleValidation());
			field(t, "xmlParser").set(t, xml);
		} else {
			field(t, "xmlParser").set(t, new DefaultXMLParser());
			Transformer nullTrans = TransformerFactory.newInstance().newTransformer();
			nullTrans.setOutputProperty(OutputKeys.METHOD, "xml");
			nullTrans.setOutputProperty(OutputKeys.INDENT, "yes");
			nullTrans.setOutputProperty(OutputKeys.STANDALONE, "yes");
			field(t, "nullTrans").set(t, nullTrans);
		}
		return t;
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static TextMessage text(String s) throws Exception {
		TextMessage m = new TextMessage();
		m.setText(s);
		return m;
	}

	private static String xslt(String name) {
		return HL7XMLTransformerTest.class.getResource("/xslt/" + name).toString();
	}

	private static String text(Environment env, String name) throws Exception {
		TextMessage m = (TextMessage) env.getMessage(name);
		return m == null ? null : m.getText();
	}

	private static String toXml(String hl7) throws Exception {
		TextMessage xml = new TextMessage();
		assertEquals(0, behindLicence(new HL7ToXMLTransformer(), new Environment("H2X")).execute(text(hl7), xml));
		return xml.getText();
	}

	@Test
	public void hl7ToXml() throws Exception {
		String xml = toXml(ADT25);
		assertTrue(xml, xml.contains("<ADT_A01 xmlns=\"urn:hl7-org:v2xml\">"));
		assertTrue(xml, xml.contains("<MSH.10>MSG0001</MSH.10>"));
		assertTrue(xml, xml.contains("<XPN.1>\n                <FN.1>Doe</FN.1>"));
		xml = toXml(ADT23);
		assertTrue(xml, xml.contains("<ADT_A04 xmlns=\"urn:hl7-org:v2xml\">"));
		assertTrue(xml, xml.contains("<MSH.12>2.3</MSH.12>"));
		assertTrue(xml, xml.contains("<XPN.1>Roe</XPN.1>"));
	}

	@Test
	public void xmlToHl7GivesBackTheSameText() throws Exception {
		for (String hl7 : new String[] { ADT25, ADT23 }) {
			TextMessage out = new TextMessage();
			assertEquals(0, behindLicence(new XMLToHL7Transformer(), new Environment("X2H")).execute(text(toXml(hl7)), out));
			assertEquals(hl7, out.getText());
		}
	}

	@Test
	public void validateAppliesHapiDefaultRulesInBothDirections() throws Exception {
		String bad = ADT25.replace("19800101", "1980AB01");
		Environment env = new Environment("H2X");
		HL7ToXMLTransformer h2x = behindLicence(new HL7ToXMLTransformer(), env);
		env.setOption("validate", "true");
		TextMessage xml = new TextMessage();
		assertEquals(ErrorCode.ERR_INVALID.getValue(), h2x.execute(text(bad), xml));
		assertTrue(env.getLastErrorText(), env.getLastErrorText().contains("'1980AB01'"));
		assertNull(xml.getText());
		env.setOption("validate", "false");
		assertEquals(0, h2x.execute(text(bad), xml));

		env = new Environment("X2H");
		XMLToHL7Transformer x2h = behindLicence(new XMLToHL7Transformer(), env);
		env.setOption("validate", "true");
		TextMessage out = new TextMessage();
		assertEquals(ErrorCode.ERR_INVALID.getValue(), x2h.execute(xml, out));
		assertTrue(env.getLastErrorText(), env.getLastErrorText().contains("'1980AB01'"));
		env.setOption("validate", "false");
		assertEquals(0, x2h.execute(xml, out));
		assertEquals(bad, out.getText());
	}

	@Test
	public void xsltResultGoesToTheTargetMessage() throws Exception {
		Environment env = new Environment("H2X");
		HL7ToXMLTransformer h2x = behindLicence(new HL7ToXMLTransformer(), env);
		env.setOption("xsltopt", xslt("patient.xsl"));
		TextMessage xml = new TextMessage();
		assertEquals(0, h2x.execute(text(ADT25), xml)); // no xslttarget: XSLT skipped, warning only
		assertEquals(toXml(ADT25), xml.getText());
		env.setOption("xslttarget", "OUT");
		xml = new TextMessage();
		assertEquals(0, h2x.execute(text(ADT25), xml));
		assertEquals(DECL + "<patient>Doe</patient>\n", text(env, "OUT"));
		assertEquals(toXml(ADT25), xml.getText());

		env = new Environment("X2H");
		XMLToHL7Transformer x2h = behindLicence(new XMLToHL7Transformer(), env);
		env.setOption("xsltopt", xslt("toV2.xsl"));
		env.setOption("xslttarget", "V2");
		TextMessage out = new TextMessage();
		assertEquals(0, x2h.execute(text("<patient msg=\"M1\">Doe</patient>"), out));
		assertEquals("MSH|^~\\&|||||||ADT^A01|M1||2.5\rPID|||||Doe\r", out.getText());
		assertTrue(text(env, "V2"), text(env, "V2").contains("<FN.1>Doe</FN.1>"));
	}

	@Test
	public void djmessageReadsThisJobsMessageAndAMissingOneFallsBack() throws Exception {
		Environment envA = new Environment("A");
		Environment envB = new Environment("B");
		HL7ToXMLTransformer a = behindLicence(new HL7ToXMLTransformer(), envA);
		HL7ToXMLTransformer b = behindLicence(new HL7ToXMLTransformer(), envB);
		for (Environment env : new Environment[] { envA, envB }) {
			env.setOption("xsltopt", xslt("lookup.xsl"));
			env.setOption("xslttarget", "OUT");
			env.newMessage("LOOKUP").setText("<v>" + env.getName() + "</v>");
		}
		assertEquals(0, a.execute(text(ADT25), new TextMessage()));
		assertEquals(0, b.execute(text(ADT25), new TextMessage()));
		assertEquals(DECL + "<r>A</r>\n", text(envA, "OUT"));
		assertEquals(DECL + "<r>B</r>\n", text(envB, "OUT"));
		// the same for two XML-to-HL7 components (<r> is no HL7, so execute fails after the XSLT)
		for (Environment env : new Environment[] { envA, envB }) {
			XMLToHL7Transformer x2h = behindLicence(new XMLToHL7Transformer(), env);
			env.setOption("xsltopt", xslt("lookup.xsl"));
			env.setOption("xslttarget", "X2H");
			assertEquals(ErrorCode.ERR_INVALID.getValue(), x2h.execute(text(toXml(ADT25)), new TextMessage()));
			assertEquals(DECL + "<r>" + env.getName() + "</r>\n", text(env, "X2H"));
		}

		Environment env = new Environment("H2X");
		HL7ToXMLTransformer h2x = behindLicence(new HL7ToXMLTransformer(), env);
		env.setOption("xsltopt", xslt("lookup.xsl"));
		env.setOption("xslttarget", "OUT");
		TextMessage xml = new TextMessage();
		assertEquals(ErrorCode.ERR_WRITERR.getValue(), h2x.execute(text(ADT25), xml));
		assertTrue(env.getLastErrorText(), env.getLastErrorText().contains("djmessage://LOOKUP"));
		assertNull(env.getMessage("OUT"));
		assertEquals(toXml(ADT25), xml.getText());

		env = new Environment("X2H");
		XMLToHL7Transformer x2h = behindLicence(new XMLToHL7Transformer(), env);
		env.setOption("xsltopt", xslt("lookup.xsl"));
		TextMessage out = new TextMessage();
		assertEquals(ErrorCode.ERR_WRITERR.getValue(), x2h.execute(xml, out));
		assertEquals(ADT25, out.getText());
	}
}
