package com.altevio.component.core;

/**
 * The value of one schema node in a parsed message.
 */
public interface DataHolder {

	/**
	 * The node this value was built for, as given when the holder was made.
	 */
	Schema getSchemaClass();

	/**
	 * May be null: HL7ComplexDataHolder holds no text until setValue is called.
	 */
	String getValue();
}
