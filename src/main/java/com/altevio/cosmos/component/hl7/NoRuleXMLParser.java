package com.altevio.cosmos.component.hl7;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;

import org.w3c.dom.Node;

/**
 * NoRuleXMLParser extends the DefaultXMLParser class so that 
 * validation rules can be set to always indicate the element 
 * is an original element.  This supports the DefaultXMLParser 
 * in cases where DTDs are not available or needed to validate 
 * the XML file structure.
 */
public class NoRuleXMLParser extends DefaultXMLParser {
    /**
     * Returns true to indicate that the element is an original element.
     */
    public boolean keepAsOriginal(Node node) {
	return true;
    }

    /**
     * Ties the new message to this parser before its fields are set, so they are checked by this
     * parser's validation context (HAPI's XML parsing otherwise applies its default rules).
     */
    protected Message instantiateMessage(String name, String version, boolean isExplicit)
	throws HL7Exception {
	Message message = super.instantiateMessage(name, version, isExplicit);
	message.setParser(this);
	return message;
    }

}
