/*
 * Keeps an int-to-object IntKeyedMap and an object-to-int IntValuedMap in step, so an object can
 * be turned into an int and that int turned back into the same object. put writes both maps and,
 * in checking mode, fails if either direction already held a mapping. get(Object) and get(int)
 * each read one map. Only the int-keyed pairs are serialized, and reading rebuilds both maps from
 * them.
 */
package com.solvatro.util;

import com.solvatro.HQNlogger;

import java.util.Set;

/**
 * IntTwoWayMap.java 
 * <p>
 * This combines two related maps into a single-instantiable pair: one from <code>int</code> values to objects
 * and one from objects back to <code>int</code> values.
 * <p>
 * This class supports efficient operations between the two directions of map.  The primary usage is
 * to convert a non-<code>int</code> value to an efficiently-usable <code>int</code> in one direction,
 * then to efficiently re-convert back to the (identical) value by passing that <code>int</code>
 * back into the map in the other direction.
 */
public final class IntTwoWayMap<E>
	implements java.io.Serializable
{
	static final long serialVersionUID = 7660679424232768991L;

	/**
	 * Map from <code>int</code> representation to values
	 */
	private transient IntKeyedMap<E>		intKeyedMap;
	
	/**
	 * Map from values to <code>int</code> representation
	 */
	private transient IntValuedMap<E>		intValuedMap;
	
	/**
	 * A good invalid index that can be returned by <code>IntTwoWayMap.get(Object)</code>
	 */
	public static final int				NO_KEY = -1;

	/**
	 * Construct a new bidirectional between the two maps, at the specified (initial) capacity
	 * @param capacity The capacity for both maps
	 */
	public IntTwoWayMap(int capacity)
	{
		// Both maps start with the same capacity and the 0.75 load factor.
		intKeyedMap	= new IntKeyedMap(capacity, StandardUtils.DEF_LOAD_FACTOR);
		intValuedMap   = new IntValuedMap(capacity, StandardUtils.DEF_LOAD_FACTOR);
	}
	
	/**
	 * A convenience generic factory method to create an <code>IntTwoWayMap</code> of the specified size.
	 *
	 * @param size The size for the map being created
	 * @return The new created instance
	 */
	public static final <E> IntTwoWayMap forSize(int size)
	{
		return new IntTwoWayMap(StandardUtils.capacityFor(size));
	}
	
	/**
	 * What is the current table capacity of this map?
	 * The actual number of elements contained in the map is given
	 * by {@link #size()}.
	 */
	public int capacity()
	{
		// Capacity and size are reported from the int-keyed map only.
		return intKeyedMap.capacity();
	}
	
	/**
	 * How many elements are populated in this map?
	 */
	public int size()
	{
		return intKeyedMap.size();
	}
	
	/**
	 * Put the pair <code>(i, e)</code> into the two-way maps, or throw a run-time exception if either value is
	 * already mapped.
	 * @param i The <code>int</code> index
	 * @param e The mapped value
	 * @throws IllegalStateException This is an unchecked exception thrown when an attempt is made to re-map one of the
	 * two values in the bidirectional map (and will therefore throw an unrecoverable exception).
	 */
	public void put(int i, E e)
		throws IllegalStateException
	{
		// Defaults to checking mode.
		put(i, e, true);
	}

	/**
	 * Put the pair <code>(i, e)</code> into the two-way maps, or throw a run-time exception if either value is
	 * already mapped.
	 * @param i The <code>int</code> index
	 * @param e The mapped value
	 * @param checking If <code>true</code>, actually test if the mappings are overwriting pre-existing entries
	 * @throws IllegalStateException This is an unchecked exception thrown when an attempt is made to re-map one of the
	 * two values in the bidirectional map (and will therefore throw an unrecoverable exception) - only possible when
	 * in "checking" mode.
	 */
	public void put(int i, E e, boolean checking)
		throws IllegalStateException
	{
		// Both maps are written before the check; when the exception is thrown the old mappings
		// are put back first, so a refused pair changes neither map.
		E      oldValue = intKeyedMap.put(i, e);
		int    oldInt   = intValuedMap.put(e, i);
		if (checking) {
			// Ensure new mapping isn't a re-mapping of any previously-inserted entries!
			if ((null != oldValue) || (IntTwoWayMap.NO_KEY != oldInt)) {
				if (null != oldValue) intKeyedMap.put(i, oldValue); else intKeyedMap.remove(i);
				if (IntTwoWayMap.NO_KEY != oldInt) intValuedMap.put(e, oldInt); else intValuedMap.removeInt(e);
				// The exception thrown is the object HQNlogger.logFailException returns for these
				// arguments, cast to IllegalStateException.
				throw (IllegalStateException)HQNlogger.logFailException(
					getClass().getName(),
					1,
					"Attempt to re-map in a two-way map: {" + i + "," + e + '}',
					IllegalStateException.class);
			}
		}
	}
	
	/**
	 * Get the (unique) <code>int</code> index that is mapped to the specified object value
	 * @param o The object to map from
	 * @return The <code>int</code> uniquely corresponding to the object, or {@link #NO_KEY} if it has not been been
	 * entered into the bidirectional map.
	 */
	public int get(Object o)
	{
		// The NO_KEY result for an unknown object comes from intValuedMap.getInt.
		return intValuedMap.getInt(o);
	}
	
	/**
	 * Get the (unique) object value that is mapped to the specified <code>int</code> index
	 * @param i The <code>int</code> to map from
	 * @return The mapped object value <code>e</code>, or <code>null</code> if it has not been been
	 * entered into the bidirectional map.
	 */
	public E get(int i)
	{
		return intKeyedMap.get(i);
	}
	
	/**
	 * Get the object set of mapped-in keys, or its associated iterator.
	 * @return The set of object values that are currently mapped into this two-way map.
	 */
	public Set<E> objectSet()
	{
		return intValuedMap.keySet();
	}

	/**
	 * Get the <code>int</code> set of mapped-in keys, or its associated iterator.
	 * @return The set of <code>int</code> values that are currently mapped into this two-way map.
	 */
	public Set<Integer> intSet()
	{
		// This is the live key view of intKeyedMap: removing through it or its iterator changes
		// only that map, not intValuedMap.
		return intKeyedMap.keySet();
	}
	
	/**
	 * Writes IntTwoWayMap to a stream.  This writes the mapping pairs of the internal
	 * <code>intKeyedMap</code>
	 */
	private void writeObject(java.io.ObjectOutputStream s)
	 throws java.io.IOException
	{
		// Write capacity and the relevant pairs of elements from <code>intKeyedMap</code>
		int[] keyTab        = intKeyedMap.getKeyTable();
		// Reads the int-keyed table directly; both fields are transient and defaultWriteObject is
		// not called, so the capacity, the pair count and the pairs are the whole stream form.
		Object[] valTab     = intKeyedMap.getValueTable();
		int   length        = keyTab.length;
		int   nItemsToWrite = intKeyedMap.size();
		s.writeInt(length);
		s.writeInt(nItemsToWrite);

		// Write elements from the <code>intKeyedMap</code> table
		for (int index = 0; index < length; index++) {
			int key = keyTab[index];
			if (IntKeyedMap.NO_KEY != key) {
				s.writeInt(key);
				s.writeObject(valTab[index]);
			}
		}
	}
	
	/**
	 * Reads IntTwoWayMap from a stream
	 */
	private void readObject(java.io.ObjectInputStream s)
		throws java.io.IOException, ClassNotFoundException
	{
		// Read initial capacity and number of elements
		int length = s.readInt();
		int nItems = s.readInt();
		// Both maps are recreated at the saved capacity and refilled pair by pair through their
		// normal put, without the re-map check.
		intKeyedMap		= new IntKeyedMap(length, StandardUtils.DEF_LOAD_FACTOR);
		intValuedMap	= new IntValuedMap(length, StandardUtils.DEF_LOAD_FACTOR);
		// Read that many elements, inserting into both maps
		for (int n = 0; n < nItems; n += 1) {
			int key = s.readInt();
			E val = (E)s.readObject();
			intKeyedMap.put(key, val);
			intValuedMap.put(val, key);
		}
	}
}
