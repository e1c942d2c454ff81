package com.altevio.component.hl7.helper;

import com.altevio.component.hl7.core.HL7Composite;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the datatypes (datatypes.xml) of a version, once per version. Each datatype is an
 * HL7Composite (sequence 1) whose children are its components; a component is named by its
 * datatype id and its children are the components of that datatype (sub-components).
 */
public class HL7FieldLoaderHandler extends DefaultHandler {

	private static final HL7FieldLoaderHandler instance = new HL7FieldLoaderHandler();

	private Map<String, Map<String, HL7Composite>> versions = new HashMap<String, Map<String, HL7Composite>>();
	/** What the current read has found so far. */
	private Map<String, HL7Composite> datatypes;
	private List<HL7Composite> components;
	private HL7Composite datatype;

	private HL7FieldLoaderHandler() {
	}

	public static HL7FieldLoaderHandler getInstance() {
		return instance;
	}

	/** The datatypes of version by datatype id. */
	public synchronized Map<String, HL7Composite> loadSchema(String version)
			throws ParserConfigurationException, SAXException, IOException {
		Map<String, HL7Composite> result = versions.get(version);
		if (result == null) {
			// Scratch state of this parse only, guarded by the lock. A read that throws caches
			// nothing and is repeated on the next call.
			datatypes = new HashMap<String, HL7Composite>();
			components = new ArrayList<HL7Composite>();
			Library.getInstance().parse(version, "datatypes.xml", this);
			// Children are linked only after the whole file is read, because a component may name
			// a datatype defined further on. The children added are the datatype's own component
			// objects, which are in this list too, so deeper levels fill in whatever the order.
			for (HL7Composite component : components) {
				HL7Composite type = datatypes.get(component.getName());
				if (type == null)
					throw new SAXException("Datatype " + component.getName() + " is not defined in datatypes.xml");
				for (int i = 0; i < type.getChildCount(); i++)
					component.addChild(type.getChild(i));
			}
			result = datatypes;
			versions.put(version, result);
			datatypes = null;
			components = null;
		}
		return result;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (qName.equals("datatype")) {
			datatype = new HL7Composite(atts.getValue("name"), Library.text(atts, "description"), 1, true, null);
			datatypes.put(datatype.getName(), datatype);
		}
		else if (qName.equals("component")) {
			// Components are numbered 1, 2, 3 in file order within their datatype. A missing
			// optional attribute reads as false, so the component is required.
			HL7Composite component = new HL7Composite(atts.getValue("name"), Library.text(atts, "description"),
					datatype.getChildCount() + 1, Boolean.parseBoolean(atts.getValue("optional")),
					Library.text(atts, "table"));
			datatype.addChild(component);
			components.add(component);
		}
	}
}
