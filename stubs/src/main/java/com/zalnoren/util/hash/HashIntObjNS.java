// Stands in for the platform: map from int keys to objects (not synchronized).
package com.zalnoren.util.hash;

import java.util.HashMap;

public class HashIntObjNS {

	private final HashMap map;

	public HashIntObjNS(int capacity) {
		map = new HashMap(capacity);
	}

	/** @return the previous value, or null */
	public Object put(int key, Object value) {
		return map.put(Integer.valueOf(key), value);
	}

	/** @return the value, or null for an unknown key */
	public Object get(int key) {
		return map.get(Integer.valueOf(key));
	}

	/** @return the removed value, or null */
	public Object remove(int key) {
		return map.remove(Integer.valueOf(key));
	}

	public void removeAll() {
		map.clear();
	}
}
