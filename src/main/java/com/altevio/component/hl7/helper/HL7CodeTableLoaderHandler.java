package com.altevio.component.hl7.helper;

import com.altevio.component.hl7.core.HL7CodeTable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the code tables (codetables.xml) of a version, once per version.
 */
public class HL7CodeTableLoaderHandler extends DefaultHandler {

	private static final HL7CodeTableLoaderHandler instance = new HL7CodeTableLoaderHandler();

	/**
	 * Cache keyed by the exact version string. The maps returned are these cached ones, shared by
	 * every caller.
	 */
	private Map<String, Map<String, HL7CodeTable>> versions = new HashMap<String, Map<String, HL7CodeTable>>();
	/** What the current read has found so far. */
	private Map<String, HL7CodeTable> tables;
	private HL7CodeTable table;

	private HL7CodeTableLoaderHandler() {
	}

	public static HL7CodeTableLoaderHandler getInstance() {
		return instance;
	}

	/** The code tables of version by table code (e.g. "0076"). */
	public synchronized Map<String, HL7CodeTable> loadSchema(String version)
			throws ParserConfigurationException, SAXException, IOException {
		Map<String, HL7CodeTable> result = versions.get(version);
		if (result == null) {
			// tables and table are used only by the callbacks of this parse, and the lock keeps
			// two reads from sharing them. A read that throws caches nothing, so the next call
			// reads the file again.
			tables = new HashMap<String, HL7CodeTable>();
			Library.getInstance().parse(version, "codetables.xml", this);
			result = tables;
			versions.put(version, result);
			tables = null;
		}
		return result;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (qName.equals("table")) {
			table = new HL7CodeTable();
			tables.put(atts.getValue("code"), table);
		}
		else if (qName.equals("value")) {
			// A value belongs to the last table opened. A later table with the same code replaces
			// the earlier one in the map.
			table.addCode(atts.getValue("code"));
		}
	}
}
