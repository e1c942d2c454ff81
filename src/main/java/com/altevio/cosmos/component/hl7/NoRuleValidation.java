package com.altevio.cosmos.component.hl7;

import ca.uhn.hl7v2.validation.impl.ValidationContextImpl;

/**
 * A HAPI validation context that holds no rules: no primitive type, message or encoding rule
 * is checked when a parser uses it.
 */
public class NoRuleValidation extends ValidationContextImpl {

	public NoRuleValidation() {
		// The constructor only calls super and adds no rules.
		super();
	}
}
