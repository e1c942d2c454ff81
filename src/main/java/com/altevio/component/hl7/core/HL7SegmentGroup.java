package com.altevio.component.hl7.core;

/**
 * A group of segments in a message structure; a choice group holds exactly one of its segments.
 */
public class HL7SegmentGroup extends HL7ComplexSchemaBase {

	private boolean optional;
	private boolean repeatable;
	private boolean choice;

	public HL7SegmentGroup(String name, boolean optional, boolean repeatable, boolean choice) {
		// Groups always have sequence 0; only segments are numbered, and the count runs on through
		// the groups.
		super(name, 0);
		this.optional = optional;
		this.repeatable = repeatable;
		this.choice = choice;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public boolean isThisGroupChoice() {
		return choice;
	}
}
