package com.altevio.component.hl7.helper;

import com.altevio.component.hl7.core.HL7Composite;
import com.altevio.component.hl7.core.HL7Field;
import com.altevio.component.hl7.core.HL7Segment;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the segments (segments.xml) of a version, once per version. Each field's children are the
 * components of its datatype, or the datatype itself when it has none.
 */
public class HL7SegmentLoaderHandler extends DefaultHandler {

	private static final HL7SegmentLoaderHandler instance = new HL7SegmentLoaderHandler();

	private Map<String, Map<String, HL7Segment>> versions = new HashMap<String, Map<String, HL7Segment>>();
	/** What the current read uses and has found so far. */
	private Map<String, HL7Composite> datatypes;
	private Map<String, HL7Segment> segments;
	private HL7Segment segment;

	private HL7SegmentLoaderHandler() {
	}

	public static HL7SegmentLoaderHandler getInstance() {
		return instance;
	}

	/** The segments of version by name (sequence 0: not placed in a message structure). */
	public synchronized Map<String, HL7Segment> loadSchema(String version)
			throws ParserConfigurationException, SAXException, IOException {
		Map<String, HL7Segment> result = versions.get(version);
		if (result == null) {
			// Datatypes are read first, since every field's children come from its datatype.
			datatypes = HL7FieldLoaderHandler.getInstance().loadSchema(version);
			segments = new HashMap<String, HL7Segment>();
			Library.getInstance().parse(version, "segments.xml", this);
			result = segments;
			versions.put(version, result);
			datatypes = null;
			segments = null;
		}
		return result;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("segment")) {
			// A template with sequence 0, required and occurring once; HL7SchemaLoader builds each
			// placed segment anew and copies its fields. A segment name given twice keeps the
			// later definition.
			segment = new HL7Segment(atts.getValue("name"), 0, false, false, 1);
			segments.put(segment.getName(), segment);
		}
		else if (qName.equals("field")) {
			// A field must sit inside a segment element; it joins the last segment opened.
			HL7Field field = new HL7Field(atts.getValue("name"), Library.text(atts, "description"),
					Library.number(atts, "sequence", 0), atts.getValue("datatype"),
					Library.number(atts, "maxLength", Integer.MAX_VALUE),
					Boolean.parseBoolean(atts.getValue("optional")), Boolean.parseBoolean(atts.getValue("repeatable")),
					Library.text(atts, "table"));
			HL7Composite type = datatypes.get(field.getDatatypeID());
			if (type == null)
				throw new SAXException("Datatype " + field.getDatatypeID() + " of field " + field.getName()
						+ " is not defined in datatypes.xml");
			// A datatype with components gives the field those component objects as children; one
			// without gives the datatype itself. Either way every field has at least one child.
			if (type.getChildCount() == 0)
				field.addChild(type);
			for (int i = 0; i < type.getChildCount(); i++)
				field.addChild(type.getChild(i));
			segment.addChild(field);
		}
	}
}
