package com.altevio.component.core;

/**
 * A node of a message schema: a message, group, segment, field or component.
 */
public interface Schema {

	String getName();

	/**
	 * Groups always report 0; segments, fields and components count from 1.
	 */
	int getSequence();

	int getChildCount();

	/**
	 * index runs from 0 to getChildCount() - 1, in schema order.
	 */
	Schema getChild(int index);

	/** The child named name, or null. */
	Schema findChild(String name);
}
