package com.altevio.component.hl7.core;

import java.util.HashSet;
import java.util.Set;

/**
 * An HL7 code table: the codes a value may take.
 */
public class HL7CodeTable {

	private Set<String> codes = new HashSet<String>();

	public void addCode(String code) {
		codes.add(code);
	}

	/**
	 * Exact, case-sensitive match; a code added twice is held once.
	 */
	public boolean containsCode(String code) {
		return codes.contains(code);
	}
}
