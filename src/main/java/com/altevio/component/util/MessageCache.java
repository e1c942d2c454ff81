package com.altevio.component.util;

import java.util.Set;

import com.altevio.component.data.CacheableObject;

/**
 * A store of CacheableObjects by key. An entry is the object put, not a copy.
 */
public interface MessageCache {

	/** @return the entry of the key, or null when none */
	CacheableObject get(Object key);

	/**
	 * A later put under the same key replaces the entry.
	 */
	void put(Object key, CacheableObject value);

	/** Stores the entry again under its key (the same as put). */
	void update(Object key, CacheableObject value);

	void remove(Object key);

	boolean containsKey(Object key);

	/** @return a copy of the keys, so callers may remove entries while they go through it */
	Set keySet();
}
