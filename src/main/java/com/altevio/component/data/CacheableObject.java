package com.altevio.component.data;

import java.io.Serializable;

/**
 * An entry of a MessageCache.
 */
public interface CacheableObject extends Serializable {

	/**
	 * The stored value; an entry serializes only if this object is serializable too.
	 */
	Object getCachedObject();
}
