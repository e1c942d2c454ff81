package com.altevio.component.hl7.core;

import com.altevio.component.core.DataHolder;
import com.altevio.component.core.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a schema node in a parsed message: its text and the holders of its parts.
 */
public class HL7ComplexDataHolder implements DataHolder {

	private Schema schema;
	/**
	 * Null until setValue is called.
	 */
	private String value;
	/**
	 * Child holders in the order added; addDataHolder does not check them against the schema's
	 * children.
	 */
	private List<DataHolder> dataHolders = new ArrayList<DataHolder>();

	public HL7ComplexDataHolder(Schema schema) {
		this.schema = schema;
	}

	public Schema getSchemaClass() {
		return schema;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addDataHolder(DataHolder holder) {
		dataHolders.add(holder);
	}

	public int getDataHolderCount() {
		return dataHolders.size();
	}

	/** The child holder at index; IndexOutOfBoundsException when there is none. */
	public DataHolder getDataHolder(int index) {
		return dataHolders.get(index);
	}
}
