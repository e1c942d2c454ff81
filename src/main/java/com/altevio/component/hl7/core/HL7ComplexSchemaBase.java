package com.altevio.component.hl7.core;

import com.altevio.component.core.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema node with ordered children; on its own, a message structure whose children are its
 * segments and groups. The base of the other HL7 schema nodes.
 */
public class HL7ComplexSchemaBase implements Schema {

	private String name;
	private int sequence;
	/**
	 * The same child object may sit under several parents, because the loaders share fields and
	 * components between segments and datatypes. Changing one changes them all.
	 */
	private List<Schema> children = new ArrayList<Schema>();

	public HL7ComplexSchemaBase(String name, int sequence) {
		this.name = name;
		this.sequence = sequence;
	}

	public String getName() {
		return name;
	}

	public int getSequence() {
		return sequence;
	}

	public int getChildCount() {
		return children.size();
	}

	public Schema getChild(int index) {
		return children.get(index);
	}

	public Schema findChild(String name) {
		// The first match wins when names repeat; every child needs a non-null name.
		for (Schema child : children) {
			if (child.getName().equals(name))
				return child;
		}
		return null;
	}

	public void addChild(Schema child) {
		children.add(child);
	}
}
