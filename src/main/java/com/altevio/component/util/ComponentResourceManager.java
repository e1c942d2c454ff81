/*
 * Holds one lazily created shared manager that caches ResourceBundle objects by base name: the
 * first request for a name loads it through ResourceBundle.getBundle and stores it, and later
 * requests return the stored bundle.
 */
package com.altevio.component.util;

import java.util.HashMap;
import java.util.ResourceBundle;

public class ComponentResourceManager {
	private static ComponentResourceManager resourceManager = null;
	private HashMap resourceBundleCache;
	
	private ComponentResourceManager() {
		resourceBundleCache = new HashMap();
	}
	
	public static ComponentResourceManager getInstance() {
		if (resourceManager == null) {
			resourceManager = new ComponentResourceManager();
		}
		return resourceManager;
	}
	
	public ResourceBundle getBundle(String fileName) {
		ResourceBundle resBundle = null;
        if (resourceBundleCache.containsKey(fileName)) { 
        	resBundle = (ResourceBundle)resourceBundleCache.get(fileName);
        } else {
        	// If no bundle exists for the name, getBundle throws MissingResourceException before
        	// the put, so nothing is cached for it.
        	resBundle = ResourceBundle.getBundle(fileName); 
    		resourceBundleCache.put(fileName, resBundle);
        }
        return resBundle;
	}
}
