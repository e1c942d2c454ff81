package com.altevio.cosmos.component.hl7;

import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.parser.XMLParser;
import ca.uhn.hl7v2.validation.impl.DefaultValidation;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.EnvironmentChangeEvent;
import com.altevio.cosmos.component.OptionMetadata;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.TransformerComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;
import com.altevio.cosmos.xml.CosmosURIResolver;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Translates HL7 Version 2 XML to HL7.   This is not an HL7 IMedent XML
 * syntax, but rather a direct representation of HL7 V2 using XML.  XSLT
 * is supported to allow other XML formats to be translated into HL7.
 * <br>
 * There are no restrictions on the contents of the HL7 message  The facility
 * should translate any HL7 V2 XML into an equivalent HL7 V2 representation
 */
public class XMLToHL7Transformer extends TransformerComponentBase
{
	// Internal members
	private PipeParser pipeParser;
	private XMLParser xmlParser;
	/**
	 * Shared between every instance of this class, the same way as in the HL7-to-XML direction.
	 */
	private static Hashtable transMap;
	private Transformer trans;
	private Environment env;
	private String xsltTgtMsgName;

	// Static information
	private static final String XSLTOPT = "xsltopt";
	private static final String VALIDATEOPT = "validate";
	private static final String XSLTTARGET = "xslttarget";
	private static final String XSLTMSGNAME = "XMLToHL7_xslt_target";
	private static final String FEATURECODE = "QATRXMLHL7";

	/**
	 * Called once per component; prepares for execution.
	 *
	 * @return ERR_OK on success or ERR_LICENSING if not licensed
	 */
	public int initialize() {
		int rtn = ErrorCode.ERR_OK.getValue();
		env = getEnvironment();

		env.getLicenseValue(FEATURECODE);
		if (env.getLicenseValue(FEATURECODE) == 0) {
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_LICENSING, true,
				env.getName() + " not licensed.");
			return ErrorCode.ERR_LICENSING.getValue();
		}

		if (transMap == null) {
			transMap = new Hashtable();
		}

		pipeParser = new PipeParser();
		pipeParser.setValidationContext(new NoRuleValidation());

		// Both parsers start with no validation rules, until the validate option is turned on.
		xmlParser = new NoRuleXMLParser();
		xmlParser.setValidationContext(new NoRuleValidation());

		env.logMessage(LogLevel.LT_INFO, ErrorCode.ERR_OK,
			env.getName() + " initialized");
		return rtn;
	}

	/**
	 * Called when a notification of a change in an option is required
	 *
	 * @param event Change event associated with the notification.
	 */
	public void environmentChanged(EnvironmentChangeEvent event) {
		String optionName = event.getOptionName();

		if (optionName.equalsIgnoreCase(XSLTOPT)) {
			if (event.getNewValue().trim().length() > 0) {
				// Transformer specified.  Create or retrieve
				try {
					// If we don't already have this transformer in the map
					if (transMap.get(event.getNewValue()) == null) {
						// Create it.
						TransformerFactory factory = TransformerFactory.newInstance();
						transMap.put(event.getNewValue(), factory.newTemplates(
							new StreamSource(event.getNewValue())));
					}
					// Each component gets its own transformer from the shared compiled stylesheet.
					trans = ((Templates) transMap.get(event.getNewValue())).newTransformer();
					// Set up the transformer
					trans.setOutputProperty(OutputKeys.METHOD, "xml");
					trans.setOutputProperty(OutputKeys.INDENT, "yes");
					trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
					trans.setURIResolver(new CosmosURIResolver(env));

					// Create the XSLT target message option metadata
					OptionMetadata msgopt = env.getOptionMetadata(XSLTTARGET, "Execute");
					if (msgopt == null) {
						msgopt = env.defineOptionMetadata(XSLTTARGET, 3, "Execute");
						msgopt.setAlias("XSLT Target Message");
						msgopt.setDefaultValue(XSLTMSGNAME);
					}
				} catch(Exception ex) {
					// During initialization should be never get here so throw a
					// runtime exception (ouch!)
					throw new RuntimeException("Attempt to create an XSLT transformer for URI " +
						event.getNewValue() + " failed.\n" +
						"Generated exception was " + ex.getClass().getName() + ".\n" +
						"Message was \"" + ex.getMessage() + "\"");
				}
			} else {
				// No transformer specified, no transform
				trans = null;
				xsltTgtMsgName = null;
				// Zap the XSLT target message option metadata
				OptionMetadata msgopt = env.getOptionMetadata(XSLTTARGET, "Execute");
				if (msgopt != null) {
					env.removeOptionMetadata(XSLTTARGET, "Execute");
				}
			}
		} else if (optionName.equalsIgnoreCase(VALIDATEOPT)) {
			// Validation is switched on both parsers together, so the XML input and the pipe
			// encoding follow the same rules.
			if (event.getNewValue().trim().equalsIgnoreCase("true")) {
				// Validate option turned ON
				pipeParser.setValidationContext(new DefaultValidation());
				xmlParser.setValidationContext(new DefaultValidation());
			} else {
				// Validate option turned OFF
				pipeParser.setValidationContext(new NoRuleValidation());
				xmlParser.setValidationContext(new NoRuleValidation());
			}
		} else if (optionName.equalsIgnoreCase(XSLTTARGET)) {
			String xsltTgtMsg = event.getNewValue();
			if (xsltTgtMsg != null && xsltTgtMsg.trim().length() > 0) {
				xsltTgtMsgName = xsltTgtMsg;
			} else {
				xsltTgtMsgName = null;
			}
		}
	}

	/**
	 * Called to execute the component
	 *
	 * @param source Source message from job step.
	 * @param target Target message from job step.
	 */
	public int execute(Message source, Message target) {
		int rtn = ErrorCode.ERR_OK.getValue();
		TextMessage txtSrc = (TextMessage)source;
		TextMessage txtTgt = (TextMessage)target;


		try {
			ca.uhn.hl7v2.model.Message message = null;
			String xmlTx = null;
			String xmlSrc = null;

			// Apply XSLT
			if (trans != null) {
				try {
					StringWriter sr = new StringWriter();
					trans.transform(xmlSource(txtSrc.getText()),
						new StreamResult(sr));
					xmlTx = sr.toString();

					// Unlike the HL7-to-XML direction, a missing target name is not an error here;
					// the result is simply not copied out.
					if (xsltTgtMsgName != null) {
						// transfer the transformation result into the
						// XSLT target message
						TextMessage xsltTgtMsg =
							(TextMessage)env.getMessage(xsltTgtMsgName);
						if (xsltTgtMsg == null) {
							xsltTgtMsg = (TextMessage)env.newMessage(xsltTgtMsgName);
						}
						xsltTgtMsg.setText(sr.toString());
					}
				} catch (Exception exc) {
					env.setError(LogLevel.LT_WARN, ErrorCode.ERR_WRITERR, true,
						"XSLT Transformation failed.  " +
						((exc.getMessage() != null) ? "Message is \"" +
					    exc.getMessage() + "\"" : "Exception is " +
					    exc.getClass().getName() + ".\"") +
						"\nFalling back to HL7 V2 XML Output");
					rtn = ErrorCode.ERR_WRITERR.getValue();
					// Clearing the result makes the code below fall back to the untransformed
					// source text.
					xmlTx = null;
				}
			}

			xmlSrc = (xmlTx != null) ? xmlTx : txtSrc.getText();
			StringWriter xmlOut = new StringWriter();
			// Round-trips the XML through an identity transform using a reader that does not load
			// external entities or external DTDs, so the HL7 parser only sees the re-serialized
			// text.
			TransformerFactory.newInstance().newTransformer().transform(
				xmlSource(xmlSrc), new StreamResult(xmlOut));
			message = xmlParser.parse(xmlOut.toString());
			txtTgt.setText(pipeParser.encode(message));
		} catch(Exception e) {
			// Invalid structure
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_INVALID, true,
				"Conversion from XML source message to HL7 failed.  " +
				((e.getMessage() != null) ? "Message is \"" +
				e.getMessage() + "\"" : "Exception is " +
				e.getClass().getName() + ".\""));
			rtn = ErrorCode.ERR_INVALID.getValue();
		}

		return rtn;
	}

	/**
	 * Builds a source for the given XML text whose reader does not load
	 * external entities or external DTDs.
	 */
	private static SAXSource xmlSource(String text) throws Exception {
		// A new factory is built on every call, so these feature settings apply to each source it
		// returns.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		return new SAXSource(reader, new InputSource(new StringReader(text)));
	}
}
