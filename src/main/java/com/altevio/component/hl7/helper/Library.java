package com.altevio.component.hl7.helper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import java.io.File;
import java.io.IOException;

/**
 * Holds the schema base path: one folder per HL7 version below it, each with segments.xml,
 * datatypes.xml, codetables.xml and messages.xml.
 */
public class Library {

	/**
	 * One instance per process, so every caller shares the same base path.
	 */
	private static final Library instance = new Library();

	/**
	 * Volatile, so a path set by one thread is seen by parsers running on others.
	 */
	private volatile String baseSchemaPath;

	private Library() {
	}

	public static Library getInstance() {
		return instance;
	}

	public String getBaseSchemaPath() {
		return baseSchemaPath;
	}

	public void setBaseSchemaPath(String baseSchemaPath) {
		this.baseSchemaPath = baseSchemaPath;
	}

	/** Reads the schema file fileName of version with handler. */
	void parse(String version, String fileName, DefaultHandler handler)
			throws ParserConfigurationException, SAXException, IOException {
		// The file is base path / version / fileName, for example base/2.5/segments.xml.
		File file = new File(new File(baseSchemaPath, version), fileName);
		SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
	}

	/** The attribute's value; null when it is absent or empty. */
	static String text(Attributes atts, String name) {
		String value = atts.getValue(name);
		// Whitespace-only counts as absent; a present value comes back trimmed.
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	/** The attribute's number; none when it is absent or empty. */
	static int number(Attributes atts, String name, int none) {
		String value = text(atts, name);
		// Text that is not a whole number makes Integer.parseInt throw NumberFormatException.
		return value == null ? none : Integer.parseInt(value);
	}
}
