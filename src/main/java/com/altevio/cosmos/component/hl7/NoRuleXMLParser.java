package com.altevio.cosmos.component.hl7;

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

}
