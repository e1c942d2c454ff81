package com.altevio.component.hl7.core;

/**
 * A field of a segment; its sequence is its HL7 field number and its children are the components
 * of its datatype (for a datatype without components, the datatype itself).
 */
public class HL7Field extends HL7ComplexSchemaBase {

	private String description;
	private String datatypeID;
	private int maxLength;
	private boolean optional;
	private boolean repeatable;
	private String tableCode;

	/**
	 * @param tableCode the code table the value is checked against, or null
	 */
	public HL7Field(String name, String description, int sequence, String datatypeID, int maxLength,
			boolean optional, boolean repeatable, String tableCode) {
		// When read from segments.xml, a field's children are its datatype's own component
		// objects, shared by every field of that datatype. A datatype without components is itself
		// the single child.
		super(name, sequence);
		this.description = description;
		this.datatypeID = datatypeID;
		this.maxLength = maxLength;
		this.optional = optional;
		this.repeatable = repeatable;
		this.tableCode = tableCode;
	}

	public String getDescription() {
		return description;
	}

	public String getDatatypeID() {
		return datatypeID;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	/** The code table of the field, or null for none. */
	public String getTableCode() {
		return tableCode;
	}

	public String toString() {
		return description == null ? getName() : getName() + " (" + description + ")";
	}
}
