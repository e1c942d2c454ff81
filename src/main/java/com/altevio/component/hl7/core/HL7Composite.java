package com.altevio.component.hl7.core;

/**
 * A datatype, or a component of one: named by its datatype id, numbered from 1; its children are
 * the components of its datatype (sub-components).
 */
public class HL7Composite extends HL7ComplexSchemaBase {

	private String description;
	private boolean optional;
	private String tableCode;

	/**
	 * @param tableCode the code table the value is checked against, or null
	 */
	public HL7Composite(String name, String description, int sequence, boolean optional, String tableCode) {
		// A datatype read from datatypes.xml is always optional, has sequence 1 and no table. Its
		// components are numbered 1, 2, 3 in file order.
		super(name, sequence);
		this.description = description;
		this.optional = optional;
		this.tableCode = tableCode;
	}

	public String getDescription() {
		return description;
	}

	public boolean isOptional() {
		return optional;
	}

	/** The code table of the component, or null for none. */
	public String getTableCode() {
		return tableCode;
	}

	/**
	 * e.g. "CE (Coded Element)", or just "CE" when there is no description.
	 */
	public String toString() {
		return description == null ? getName() : getName() + " (" + description + ")";
	}
}
