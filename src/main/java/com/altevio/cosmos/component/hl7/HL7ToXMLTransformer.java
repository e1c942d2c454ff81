package com.altevio.cosmos.component.hl7;

import ca.uhn.hl7v2.parser.DefaultXMLParser;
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

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Translates HL7 to HL7 Version 2 XML.   This is not HL7 IMedent XML, but
 * rather a direct representation of HL7 V2 using XML.  XSLT is supported
 * to allow the data to be transformed into any XML format.
 * <br>
 * There are no restrictions on the contents of the HL7 message  The facility
 * should translate any HL7 V2 message into an equivalent XML representation.
 */
public class HL7ToXMLTransformer extends TransformerComponentBase
{
	// Internal members
	private PipeParser pipeParser;
	private XMLParser xmlParser;
	/**
	 * Shared across every instance of this class, so a stylesheet compiled for one component is
	 * reused by any other component that names the same URI.
	 */
	private static Hashtable transMap;
	/**
	 * This component's own identity transformer (a Transformer may not be used by two threads at
	 * once); it only serializes the DOM, indented and standalone.
	 */
	private Transformer nullTrans;
	private Transformer trans;
	private Environment env;
	private String xsltTgtMsg;

	// Static information
	private static final String XSLTOPT = "xsltopt";
	private static final String VALIDATEOPT = "validate";
	private static final String XSLTTARGET = "xslttarget";
	private static final String XSLTMSGNAME = "HL7ToXML_xslt_target";
	private static final String FEATURECODE = "QATRHL7XML";


	/**
	 * Called once per component; prepares for execution.
	 *
	 * @return ERR_OK on success, ERR_LICENSING if not licensed or
	 *         ERR_CREATERR if an exception occurs
	 */
	public int initialize() {
		int rtn = ErrorCode.ERR_OK.getValue();
		env = getEnvironment();

		// Only the second call's result is checked.
		env.getLicenseValue(FEATURECODE);
		if (env.getLicenseValue(FEATURECODE) == 0) {
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_LICENSING, true,
				env.getName() + " not licensed.");
			return ErrorCode.ERR_LICENSING.getValue();
		}

		// Lazy creation without synchronization; two components initializing together may each
		// create their own map.
		if (transMap == null) {
			transMap = new Hashtable();
		}

		pipeParser = new PipeParser();
		// Parsing starts with no validation rules, until the validate option is turned on.
		pipeParser.setValidationContext(new NoRuleValidation());

		xmlParser = new DefaultXMLParser();

		// If creation fails, nullTrans stays null, and every execute then fails with ERR_INVALID
		// when it reaches the final serialization.
		if (nullTrans == null) {
			try {
				TransformerFactory factory = TransformerFactory.newInstance();
				nullTrans = factory.newTransformer();

				// Set up the transformer
				nullTrans.setOutputProperty(OutputKeys.METHOD, "xml");
				nullTrans.setOutputProperty(OutputKeys.INDENT, "yes");
				nullTrans.setOutputProperty(OutputKeys.STANDALONE, "yes");
			} catch(Exception exc) {
				// Unable to create XSLT factory or transformer
				env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_CREATERR, true,
					exc.getClass().getName() + " with message \"" + exc.getMessage() +
					"\" thrown while initializing " + env.getName());
				rtn = ErrorCode.ERR_CREATERR.getValue();
			}
		}

		env.logMessage(LogLevel.LT_DEBUG, ErrorCode.ERR_OK,
			env.getName() + " initialized");
		return rtn;
	}

	/**
	 * Called when a notification of a change in an option is required
	 *
	 * @param event Change event associated with the notification.
	 */
	public void environmentChanged(EnvironmentChangeEvent event) {
		String optName = event.getOptionName();

		// Option names are matched case-insensitively; a null option name or null new value throws
		// NullPointerException.
		if (optName.equalsIgnoreCase(XSLTOPT)) {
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
					this.trans = ((Templates) transMap.get(event.getNewValue())).newTransformer();
					// Set up the transformer
					this.trans.setOutputProperty(OutputKeys.METHOD, "xml");
					this.trans.setOutputProperty(OutputKeys.INDENT, "yes");
					this.trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
					// djmessage:// references inside the stylesheet are resolved through this
					// component's environment.
					this.trans.setURIResolver(new CosmosURIResolver(env));

					// Create the XSLT target message option metadata
					OptionMetadata msgopt = env.getOptionMetadata(XSLTTARGET, "Execute");
					if (msgopt == null) {
						// The 3 is passed through to defineOptionMetadata unchanged.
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
				this.trans = null;
				this.xsltTgtMsg = null;
				// Zap the XSLT target message option metadata
				OptionMetadata msgopt = env.getOptionMetadata(XSLTTARGET, "Execute");
				if (msgopt != null) {
					env.removeOptionMetadata(XSLTTARGET, "Execute");
				}
			}
		} else if (optName.equalsIgnoreCase(VALIDATEOPT)) {
			// Any value other than "true", ignoring case and surrounding spaces, switches
			// validation off.
			if (event.getNewValue().trim().equalsIgnoreCase("true")) {
				// Validate option turned ON
				pipeParser.setValidationContext(new DefaultValidation());
			} else {
				// Validate option turned OFF
				pipeParser.setValidationContext(new NoRuleValidation());
			}
		} else if (optName.equalsIgnoreCase(XSLTTARGET)) {
			String xsltTgtMsg = event.getNewValue();
			// A blank target name counts as none, and execute then skips the XSLT with a warning.
			if (xsltTgtMsg != null && xsltTgtMsg.trim().length() > 0) {
				this.xsltTgtMsg = xsltTgtMsg;
			} else {
				this.xsltTgtMsg = null;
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
			ca.uhn.hl7v2.model.Message message = pipeParser.parse(txtSrc.getText());
			// Both output paths below read from this same DOM, so the XSLT output is extra and the
			// target always receives the plain HL7 V2 XML.
			Document doc = xmlParser.encodeDocument(message);

			// Prepare the DOM source
			DOMSource domSource = new DOMSource(doc);

			// Check for XSLT
			StringWriter sr;
			if (trans != null) {
				if (this.xsltTgtMsg != null) {
					try {
						sr = new StringWriter();
						// An XSLT failure only downgrades the return code to ERR_WRITERR; the
						// plain XML is still written below.
						trans.transform(domSource, new StreamResult(sr));

						// transfer the transformation result into the
						// XSLT target message
						TextMessage xsltTgtMsg =
							(TextMessage)env.getMessage(this.xsltTgtMsg);
						// The target message is created on first use under the configured name.
						if (xsltTgtMsg == null) {
							xsltTgtMsg = (TextMessage)env.newMessage(this.xsltTgtMsg);
						}
						xsltTgtMsg.setText(sr.toString());
					} catch (Exception exc) {
						env.setError(LogLevel.LT_WARN, ErrorCode.ERR_WRITERR, true,
							"XSLT Transformation failed.  " +
							((exc.getMessage() != null) ? "Message is \"" +
							exc.getMessage() + "\"" : "Exception is " +
							exc.getClass().getName() + ".\"") +
							"\nFalling back to HL7 V2 XML Output");
						rtn = ErrorCode.ERR_WRITERR.getValue();
					}
				} else {
					env.logMessage(LogLevel.LT_WARN, ErrorCode.ERR_BADOPTIONVALUE,
						"No target message provided for XSLT.  XSLT skipped.");
				}
			}

			// Now write to the target message
			sr = new StringWriter();
			// Any exception from parsing, encoding or this serialization is reported as
			// ERR_INVALID, replacing an earlier ERR_WRITERR.
			nullTrans.transform(domSource, new StreamResult(sr));
			txtTgt.setText(sr.toString());
		} catch(Exception e) {
			// Invalid structure
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_INVALID, true,
				"Conversion from HL7 source message to XML failed.  " +
				((e.getMessage() != null) ? "Message is \"" +
				e.getMessage() + "\"" : "Exception is " +
				e.getClass().getName() + ".\""));
			rtn = ErrorCode.ERR_INVALID.getValue();
		}

		return rtn;
	}
}
