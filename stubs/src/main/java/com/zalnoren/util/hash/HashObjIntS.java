// Stands in for the platform: map from objects to int values.
package com.zalnoren.util.hash;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class HashObjIntS {

	private final HashMap map;

	public HashObjIntS(int capacity, double loadFactor) {
		map = new HashMap(capacity, (float) loadFactor);
	}

	public void put(Object key, int value) {
		map.put(key, Integer.valueOf(value));
	}

	/** @throws NoSuchElementException for an unknown key */
	public int get(Object key) {
		Integer value = (Integer) map.get(key);
		if (value == null) {
			throw new NoSuchElementException(String.valueOf(key));
		}
		return value.intValue();
	}

	public void remove(Object key) {
		map.remove(key);
	}

	public void removeAll() {
		map.clear();
	}
}
