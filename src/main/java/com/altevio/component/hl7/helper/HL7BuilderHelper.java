package com.altevio.component.hl7.helper;

import com.altevio.component.core.DataHolder;
import com.altevio.component.core.Schema;
import com.altevio.component.hl7.core.HL7ComplexDataHolder;

/**
 * Builds the value holders of parsed messages.
 */
public class HL7BuilderHelper {

	/** A new, empty HL7ComplexDataHolder for the schema node. */
	public static DataHolder buildValueObject(Schema schema) {
		// Each call gives a new holder with no value and no children.
		return new HL7ComplexDataHolder(schema);
	}
}
