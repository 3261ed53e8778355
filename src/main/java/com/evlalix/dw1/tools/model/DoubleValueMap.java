/*
 * Map from int indexes to double values that boxes both sides and routes every access through
 * synchronized typed methods. The plain Object-keyed put, get, containsKey and remove overrides
 * throw, so callers must use the typed methods, which reach the map through super.
 */
package com.evlalix.dw1.tools.model;

import java.util.HashMap;

/**
 * A HashMap with Double values
 */
public class DoubleValueMap extends HashMap {

	public synchronized void setValue(int index, double value) {
		super.put(new Integer(index), new Double(value));
	}

	public synchronized void putIfAbsentValue(int index, double value) {
		// Keeps the first value; a later call for the same index is ignored.
		if (!super.containsKey(new Integer(index)))
			super.put(new Integer(index), new Double(value));
	}

	public synchronized double getValue(int index) {
		// An absent index yields NaN, so a stored NaN looks the same as a missing one; hasValue
		// tells them apart.
		Double out = (Double) super.get(new Integer(index));
	    if(out != null)
	      return out.doubleValue();
	    else
	      return Double.NaN;
	}

	public synchronized boolean hasValue(int index) {
		return super.containsKey(new Integer(index));
	}

	public synchronized void removeValue(int index) {
		super.remove(new Integer(index));
	}

	/** Not supported, throws exception */
	public Object put(Object key, Object value) {
		throw new UnsupportedOperationException();
	}

	/** Not supported, throws exception */
	public Object get(Object key) {
		throw new UnsupportedOperationException();
	}

	/** Not supported, throws exception */
	public boolean containsKey(Object key) {
		throw new UnsupportedOperationException();
	}

	/** Not supported, throws exception */
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}

}
