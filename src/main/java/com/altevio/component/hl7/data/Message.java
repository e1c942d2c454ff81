package com.altevio.component.hl7.data;

import java.util.Date;

import com.altevio.component.data.CacheableObject;

/**
 * A cache entry: the cached object, when it was made and whether it is an aggregate of
 * continued parts.
 */
public class Message implements CacheableObject {
	private static final long serialVersionUID = 1L;

	private Object cachedObject;
	/**
	 * Set when the entry is made, not when the object is set; setCreationTime overrides it.
	 */
	private Date creationTime = new Date();
	/**
	 * False unless the two-argument constructor sets it.
	 */
	private boolean aggregate;

	public Message() {
	}

	public Message(Object object) {
		cachedObject = object;
	}

	public Message(boolean aggregate, Object object) {
		this.aggregate = aggregate;
		cachedObject = object;
	}

	public void setObject(Object object) {
		cachedObject = object;
	}

	public Object getCachedObject() {
		return cachedObject;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public boolean isAggregate() {
		return aggregate;
	}
}
