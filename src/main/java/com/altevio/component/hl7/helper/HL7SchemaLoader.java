package com.altevio.component.hl7.helper;

import com.altevio.component.hl7.core.HL7ComplexSchemaBase;
import com.altevio.component.hl7.core.HL7Segment;
import com.altevio.component.hl7.core.HL7SegmentGroup;
import com.altevio.component.hl7.core.HL7ValidationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Reads the message structures (messages.xml) of a version, once per version, and gives the
 * structure of a message type. A structure's children are its segments and groups in order; a
 * segment's sequence is its place among the structure's segments, from 1, through the groups.
 */
public class HL7SchemaLoader extends DefaultHandler {

	private static final HL7SchemaLoader instance = new HL7SchemaLoader();

	/** version -> message type ("ADT^A04") -> its structure. */
	private Map<String, Map<String, HL7ComplexSchemaBase>> versions = new HashMap<String, Map<String, HL7ComplexSchemaBase>>();
	/** What the current read uses and has found so far. */
	private Map<String, HL7Segment> segments;
	private Map<String, HL7ComplexSchemaBase> structures;
	private LinkedList<HL7ComplexSchemaBase> open = new LinkedList<HL7ComplexSchemaBase>();
	private String types;
	private int segmentCount;

	private HL7SchemaLoader() {
	}

	public static HL7SchemaLoader getInstance() {
		return instance;
	}

	/**
	 * The structure of messageType (message code and trigger event, e.g. "ADT^A04") in version.
	 * @throws HL7ValidationException 200 when no structure names the message type
	 */
	public synchronized HL7ComplexSchemaBase loadSchema(String version, String messageType)
			throws ParserConfigurationException, SAXException, IOException, HL7ValidationException {
		Map<String, HL7ComplexSchemaBase> result = versions.get(version);
		if (result == null) {
			// Locks are taken in the order HL7SchemaLoader, HL7SegmentLoaderHandler,
			// HL7FieldLoaderHandler. Segments, and with them datatypes, must be loaded first
			// because the structures copy their fields.
			segments = HL7SegmentLoaderHandler.getInstance().loadSchema(version);
			structures = new HashMap<String, HL7ComplexSchemaBase>();
			// A read that threw may have left a message or groups on the stack.
			open.clear();
			Library.getInstance().parse(version, "messages.xml", this);
			result = structures;
			versions.put(version, result);
			segments = null;
			structures = null;
		}
		// The types are written with '^'; the message may join code and event with another
		// component delimiter.
		HL7ComplexSchemaBase structure = result.get(messageType.replaceAll("[^A-Za-z0-9]", "^"));
		// Example: ADT&A04 is looked up as ADT^A04.
		if (structure == null)
			throw new HL7ValidationException(200, "Unsupported message type: " + messageType, null);
		return structure;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("message")) {
			// The structure is named by its structure attribute; the types attribute lists every
			// message type that uses it.
			open.push(new HL7ComplexSchemaBase(atts.getValue("structure"), 0));
			types = atts.getValue("types");
			// Segment numbers restart for each message and run on through its groups: MSH, EVN,
			// then a group of PID and PV1 gives 1, 2, 3, 4.
			segmentCount = 0;
		}
		else if (qName.equals("group")) {
			HL7SegmentGroup group = new HL7SegmentGroup(atts.getValue("name"),
					Boolean.parseBoolean(atts.getValue("optional")), Boolean.parseBoolean(atts.getValue("repeatable")),
					Boolean.parseBoolean(atts.getValue("choice")));
			// A group joins the innermost open group or message, and stays open for its segments
			// until endElement pops it.
			open.peek().addChild(group);
			open.push(group);
		}
		else if (qName.equals("segment")) {
			String name = atts.getValue("name");
			HL7Segment fields = segments.get(name);
			if (fields == null)
				throw new SAXException("Segment " + name + " is not defined in segments.xml");
			boolean repeatable = Boolean.parseBoolean(atts.getValue("repeatable"));
			HL7Segment segment = new HL7Segment(name, ++segmentCount, Boolean.parseBoolean(atts.getValue("optional")),
					repeatable, repeatable ? Library.number(atts, "maxOccurs", Integer.MAX_VALUE) : 1);
			// The fields are the template's own objects, shared by every place the segment is
			// used.
			for (int i = 0; i < fields.getChildCount(); i++)
				segment.addChild(fields.getChild(i));
			open.peek().addChild(segment);
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("group")) {
			open.pop();
		}
		else if (qName.equals("message")) {
			HL7ComplexSchemaBase structure = open.pop();
			// Types are split on whitespace, so "ADT^A01 ADT^A04" maps both to this structure. A
			// type listed again in a later message is replaced.
			for (String type : types.trim().split("\\s+"))
				structures.put(type, structure);
		}
	}
}
