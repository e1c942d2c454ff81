package com.altevio.component.hl7.core;

/**
 * A segment; its children are its fields. In a message structure its sequence is its place among
 * the structure's segments, from 1.
 */
public class HL7Segment extends HL7ComplexSchemaBase {

	private boolean optional;
	private boolean repeatable;
	private int maxOccurs;

	/**
	 * @param maxOccurs the most occurrences allowed, Integer.MAX_VALUE for no bound
	 */
	public HL7Segment(String name, int sequence, boolean optional, boolean repeatable, int maxOccurs) {
		// Read from segments.xml, a segment has sequence 0, is required, not repeatable and max 1.
		// HL7SchemaLoader makes a new segment for each place in a structure, with maxOccurs 1
		// unless it is repeatable.
		super(name, sequence);
		this.optional = optional;
		this.repeatable = repeatable;
		this.maxOccurs = maxOccurs;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	/** The most occurrences allowed; Integer.MAX_VALUE when there is no bound. */
	public int getMaxOccurs() {
		return maxOccurs;
	}
}
