/*
 * Maps int keys to values in one hash table held as two parallel arrays, with keys in one and
 * values in the other at the same slot, and Integer.MIN_VALUE marking an empty slot. Lookup,
 * insert and removal all hash a key by clearing its sign bit and taking the remainder by the
 * capacity. They then probe downward one slot at a time, wrapping from 0 to the last slot, until
 * they find the key or an empty slot. Removal closes the gap by shifting later probe entries back,
 * so there are no tombstones and an empty slot always ends a search. The key, value and entry
 * views and their iterators read the live arrays and use modCount to detect changes made outside
 * the iterator.
 */
package com.solvatro.util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * IntKeyedMap.java
 * 
 * int-keyed Map implementation.
 * <p>
 * This is for tables that use <code>int</code> identifiers for keys.
 * 
 * <p>Iteration on keys and values scans the whole table and may be
 * expensive.  Use when few operations of this kind are anticipated
 * and large numbers of <code>put</code> and <code>get</code> operations.</p>
 *
 */
public class IntKeyedMap<V>
	extends AbstractMap<Integer, V>
	implements Map<Integer, V>, DeepCloneable, java.io.Serializable
{
	static final long serialVersionUID = 8176958446148368102L;

	/**
	 * This is a map from int keys to generic values.  The keys and values are
	 * held in two separate arrays.
	 *
	 * The map is implemented by open addressing with linear probing with
	 * backward shift deletions.
	 *  
	 * Since we need a sentinel reserved int value to indicate unmapped entries,
	 * we choose MIN_VALUE.  This places additional restrictions on the values
	 * of keys.
	 */

	/*
	 * Iterator modes.
	 */
	private static final int KEYS	  = 0;	// iterator over keys
	private static final int VALUES   = 1;	// iterator over values
	private static final int ENTRIES  = 2;	// iterator over entries

	/**
	 * This is the sentinel value indicating an empty entry.
	 */
	public static final int NO_KEY = Integer.MIN_VALUE;
	/**
	 * Every int-key entry point rejects NO_KEY with this message, because a key with that value
	 * could not be told apart from an empty slot.
	 */
	private static final String NO_KEY_MSG = "int key must not be NO_KEY";

	/**
	 * Standard Map implementation.
	 */

	private transient int		keyTable[];	// key-index
	/**
	 * Parallel to keyTable: valueTable[i] holds the value for keyTable[i] and is null wherever
	 * keyTable[i] is NO_KEY. All table fields are transient because writeObject and readObject
	 * serialize the contents by hand.
	 */
	private transient Object	valueTable[];
	private transient int		count;				// number of keys
	/**
	 * This is the number of keys at which put calls rehash, computed as (int)(capacity *
	 * loadFactor); with the default 0.75, a capacity of 7 gives 5.
	 */
	private transient int		threshold;			// resizing threshold
	private transient float		loadFactor;
	/**
	 * Direct access to the key table for subclasses and
	 * classes of this package.
	 */
	protected final int[] getKeyTable() { return keyTable; }

	/**
	 * Returns the live array, not a copy; IntTwoWayMap reads it together with getKeyTable to write
	 * its pairs.
	 */
	protected final Object[] getValueTable() { return valueTable; }
	/**
	 * Incremented by every structural change (insert of a new key, removal, clear, rehash) and
	 * compared by iterators; replacing the value of an existing key does not change it.
	 */
	private transient int modCount = 0;

	/**
	 * Views are created lazily on first request and then reused; clone resets them so that a copy
	 * never hands out views of the original.
	 */
	private transient Set<Integer> keySet = null;
	private transient Set<Map.Entry<Integer, V>> entrySet = null;
	private transient Collection<V> values = null;

	/**
	 * Helper to create a new table with every entry set to NO_KEY.
	 */
	private static int[] newKeyTable(int length) {
		int[] ret = new int[length];
		Arrays.fill(ret, NO_KEY);
		return ret;
	}

	/**
	 * Constructs a new, empty map with the specified initial capacity
     * and the specified load factor.
     * 
	 * @param initialCapacity  the initial capacity of the map, must not be
	 *					negative.
     * @param loadFactor   the load factor of the map.
     * @exception  IllegalArgumentException  if the initial capacity is less
     *		  than zero, or if the load factor is greater than one or less
	 *        than (or equal to) zero.
	 */
	public IntKeyedMap(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0)
		    throw new IllegalArgumentException("Illegal Initial Capacity: "+
											   initialCapacity);
		if (loadFactor > 1 || loadFactor <= 0)
		    throw new IllegalArgumentException("Illegal Load factor: "+
											   loadFactor);
		// A zero capacity is raised to 1 so that the hash % length in every probe never divides by
		// zero.
		if (initialCapacity == 0)
			initialCapacity = 1;

		this.loadFactor = loadFactor;
		this.keyTable = newKeyTable(initialCapacity);
		this.valueTable = new Object[initialCapacity];

		// With capacity 1 and load factor 0.75 this truncates to 0, so the very first put triggers
		// a rehash to 7 slots.
		threshold = (int)(initialCapacity * loadFactor);
	}
    
	/**
	 * Constructs a new, empty map with the specified initial capacity and
	 * a default load factor, which is <tt>0.75</tt>.
     *
     * @param   initialCapacity   the initial capacity.
     * @exception IllegalArgumentException if the initial capacity is less
     *              than zero.
     */
	public IntKeyedMap(int initialCapacity) {
		this(initialCapacity, StandardUtils.DEF_LOAD_FACTOR);
	}

	/**
	 * Constructs a new, empty map with a default capacity and load factor,
	 * which is <tt>0.75</tt>.
	 */
	public IntKeyedMap() {
		this(1, StandardUtils.DEF_LOAD_FACTOR);
	}

	/**
	 * Constructs a new map with the same mappings as the given Map.  The
	 * map is created with an initial capacity sufficient to hold the
	 * mappings in the specified Map and a default load factor, which is
	 * <tt>0.75</tt>.
	 *
	 * @param t the map whose mappings are to be placed in this map.
	 */
	public IntKeyedMap(Map t) {
		// Sizes the table from the source size before copying; each key must be an Integer other
		// than NO_KEY, or put throws partway through.
		this(StandardUtils.capacityFor(t.size()));
		putAll(t);
	}

	/**
	 * A convenience generic factory method to create an <code>IntKeyedMap</code> of the specified size.
	 *
	 * @param size The size for the map being created
	 * @return The new created instance
	 */
	public static final <V> IntKeyedMap<V> forSize(int size)
	{
		return new IntKeyedMap<V>(StandardUtils.capacityFor(size));
	}

	/* Methods as in Map */

	/**
	 * Returns the number of keys in this map.
	 *
	 * @return the number of keys in this map.
	 */
	public final int size() {
		return count;
	}
    
	/**
	 * Tests if this map has no keys.  
	 *
	 * @return <code>true</code> if this map has no keys; 
	 *			<code>false</code> otherwise.
	 */
	public final boolean isEmpty() {
		return count == 0;
	}
    
	public final int capacity() {
		// This is the length of the slot arrays, which stays above size() because rehash grows the
		// table before it fills.
		return keyTable.length;
	}

	public final float loadFactor() {
		return loadFactor;
	}

    
	/**
	 * Tests if some key in this map maps to the specified value.
	 * This operation is more expensive than the <code>containsKey</code>
	 * method.
	 *
	 * @param value a value to search for.
	 * @return <code>true</code> if and only if some key in this map maps to 
	 *		the <code>value</code> argument in this map; 
	 *	  <code>false</code> otherwise.
	 */
	public final boolean containsValue(Object value) {
		// Every slot is scanned because values are not hashed; the NO_KEY test keeps empty slots,
		// whose value is also null, from matching a null search value.
		int		tab[]  = keyTable;
		Object  vals[] = valueTable;
		int		i;
		if (value != null) {
			for (i = tab.length ; i-->0 ;)
				if (tab[i] != NO_KEY && value.equals(vals[i]))
					return true;
		} else {
			for (i = tab.length ; i-->0 ;)
				if (vals[i] == null && tab[i] != NO_KEY)
					return true;
		}
		return false;
	}

	/**
	 * Tests if the specified int is a key in this map with some key.
	 *
	 * @param key possible key.
	 * @return <code>true</code> if and only if the specified key is a key in 
	 *			this map; <code>false</code> otherwise.
	 */
	public final boolean containsKey(Object key) {
		// Unboxes the argument: a non-Integer key gives ClassCastException and a null key gives
		// NullPointerException.
		return containsKey(((Integer)key).intValue());
	}

	/**
	 * Tests if the specified int is a key in this map.
	 *
	 * @param key possible key.
	 * @return <code>true</code> if and only if the specified key is a key in 
	 *			this map; <code>false</code> otherwise.
	 */
	public final boolean containsKey(int key) {
		if (key == NO_KEY)
			throw new IllegalArgumentException(NO_KEY_MSG);

		RuntimeException except = null;
		
		final int[] keyTab	   = keyTable;
		final int   keyTabSz   = keyTab.length;
		// Clearing the sign bit keeps the remainder non-negative; for key 10 in a table of 7
		// slots, the probe starts at slot 3 and then visits 2, 1, 0, 6 and so on.
		final int   hash	   = key & 0x7FFFFFFF;
		int		    index	   = hash % keyTabSz;
		
		int  currentKey;
		
		// An empty slot ends the search: put fills the first empty slot on this same path, and
		// removeAt back-shifts entries, so a stored key never lies beyond a gap in its probe path.
		while ((currentKey = keyTab[index]) != NO_KEY) {

			try {

				if (key == currentKey)
					return true;
				
			} catch (RuntimeException e) {
				except = e;	
			}
			
			// The post-decrement steps downward; when index was 0, it wraps to the last slot.
			if (index-- == 0)
				index = keyTabSz - 1;
		}

		if (except != null)
			throw except;
		
		return false;
	}
    
	/**
	 * Returns the value to which the int specified is mapped in this map.
	 *
	 * @param key a key in the hashtable.
	 * @return the value to which the key is mapped in this hashtable; 
	 *		  <code>null</code> if the key is not mapped to any value in 
	 *		  this hashtable.
	 * @see	   #put(int, java.lang.Object)
	 **/
	public final V get(Object key) {
		return get(((Integer)key).intValue());
	}

	/**
	 * Returns the value to which the int specified is mapped in this map.
	 *
	 * @param key a key in the hashtable.
	 * @return the value to which the key is mapped in this hashtable; 
	 *		  <code>null</code> if the key is not mapped to any value in 
	 *		  this hashtable.
	 * @see	   #put(int, java.lang.Object)
	 **/
	public final V get(int key) {
		if (key == NO_KEY)
			throw new IllegalArgumentException(NO_KEY_MSG);

		RuntimeException except = null;

		final int[]   keyTab	   = keyTable;
		final int     keyTabSz     = keyTab.length;
		final int     hash	   = key & 0x7FFFFFFF;
		int		      index	   = hash % keyTabSz;

		int currentKey;
		// Uses the same downward probe as containsKey; a key mapped to null and an absent key both
		// return null, so containsKey is needed to tell them apart.
		while ((currentKey = keyTab[index]) != NO_KEY) {

			try {

				if (key == currentKey)
					return (V)valueTable[index];

			} catch (RuntimeException e) {
				except = e;
			}

			if (index-- == 0)
				index = keyTabSz - 1;
		}

		if (except != null)
			throw except;

		return null;
	}

	/**
	 * Rehashes the contents of the map into a map with a larger capacity.
	 * This method is called automatically when the number of
	 * keys in the map reaches the resizing threshold.
	 */
	private final void rehash() {
		int oldKeys[]	  = keyTable;
		Object oldVals[]  = valueTable;
		int oldCapacity   = oldVals.length;
		int newCapacity;
		// Small tables grow about fourfold and larger ones about twofold; from capacity 1 the
		// sizes run 7, 31, 127, then 255, 511 and so on.
		if (oldCapacity < 32)
			newCapacity = oldCapacity * 4 + 3;
		else
			newCapacity = oldCapacity * 2 + 1;

		int newKeys[]  = newKeyTable(newCapacity);
		Object newVals[] = new Object[newCapacity];

		// Incremented before the swap, so any live iterator, which still holds the old arrays,
		// fails on its next call to next.
		modCount++;
		keyTable = newKeys;
		valueTable = newVals;

		threshold = (int)(newCapacity * loadFactor);

		// Each key is placed again with the same hash and downward probe that lookups use; the new
		// table holds distinct keys only, so no equality checks are needed and the first empty
		// slot wins.
		for (int i = oldCapacity ; i-- > 0 ;) {
			int key = oldKeys[i];
			if (key != NO_KEY) {
				int index = (key & 0x7FFFFFFF) % newCapacity;
				
				while (newKeys[index] != NO_KEY) {
					if (index-- == 0)
						index = newCapacity - 1;
				}
				newKeys[index] = oldKeys[i];
				newVals[index] = oldVals[i];
			}
		}
	}
    
	/**
	 * Maps the specified <code>key</code> to the specified
	 * <code>value</code> in this Map.  the value can be
	 * retrieved by calling the <code>get</code> method
	 * with a key that is equal to the original key.
	 *
	 * @param key the Integer key.
	 * @param value the value.
	 * @return the previous value of the specified key in this map,
	 *	    or <code>null</code> if it did not have one.
	 * @exception NullPointerException  if the key is
	 *		   <code>null</code>.
	 * @see	   Object#equals(java.lang.Object)
	 * @see	   #get(java.lang.Object)
	 */
	public V put(Integer key, V value) {
		// Unboxes the key, so a null Integer raises NullPointerException before the map changes.
		return put(key.intValue(), value);
	}

	/**
	 * Maps the specified <code>key</code> to the specified
	 * <code>value</code> in this Map.  the value can be
	 * retrieved by calling the <code>get</code> method
	 * with a key that is equal to the original key.
	 *
	 * @param key the key.
	 * @param value the value.
	 * @return the previous value of the specified key in this map,
	 *	    or <code>null</code> if it did not have one.
	 * @see	   Object#equals(java.lang.Object)
	 * @see	   #get(java.lang.Object)
	 */
	public V put(int key, V value) {
		if (key == NO_KEY)
			throw new IllegalArgumentException(NO_KEY_MSG);

		RuntimeException except = null;

		int[]    keyTab  = keyTable;
		int      keyTabSz = keyTab.length;
		int hash     = key & 0x7FFFFFFF;
		int index    = hash % keyTabSz;

		int currentKey;
		
		// If the key is already present, only its value is replaced, which leaves modCount and
		// count unchanged.
		while ((currentKey = keyTab[index]) != NO_KEY) {
			
			try {
				
				if (key == currentKey) {
					Object old = valueTable[index];
					valueTable[index] = value;
					return (V)old;
				}
				
			} catch (RuntimeException e) {
				except = e;	
			}

			if (index-- == 0)
				index = keyTabSz - 1;
		}

		if (except != null)
			throw except;

		/*
		 * The map gets modified here, if nothing went wrong while iterating
		 * to find a free slot.
		 */

		modCount++;
		// The loop stopped on an empty slot, so index is exactly where a later get with this key
		// will find it.
		keyTab[index] = key;
		valueTable[index] = value;

		// Growing right after the insert keeps at least one empty slot in the table, which ends
		// every probe and gives the iterator its starting point.
		if (++count >= threshold)
			rehash();

		return null;
	}
    
	/**
	 * Removes the key (and its corresponding value) from this 
	 * map. This method does nothing if the key is not in the map.
	 *
	 * @param key the key that needs to be removed.
	 * @return the value to which the key had been mapped in this map,
	 *	    or <code>null</code> if the key did not have a mapping.
	 */
	public V remove(Object key) {
		return remove(((Integer)key).intValue());
	}

	/**
	 * Removes the key (and its corresponding value) from this 
	 * map. This method does nothing if the key is not in the map.
	 *
	 * @param key the key that needs to be removed.
	 * @return the value to which the key had been mapped in this map,
	 *	    or <code>null</code> if the key did not have a mapping.
	 */
	public V remove(int key) {

		if (key == NO_KEY)
			throw new IllegalArgumentException(NO_KEY_MSG);

		RuntimeException except = null;
		
		final int   keyTab[]  = keyTable;
		final int   keyTabSz  = keyTab.length;
		final int   hash = key & 0x7FFFFFFF;
		int	  index = hash % keyTabSz;

		int currentKey;
		// Once the key is found, removeAt clears its slot and repairs the probe chain below it.
		while ((currentKey = keyTab[index]) != NO_KEY) {

			try {

				if (key == currentKey)
					return removeAt(index);

			} catch (RuntimeException e) {
				except = e;
			}

			if (index-- == 0)
				index = keyTabSz - 1;
		}

		if (except != null)
			throw except;
		
		return null;
	}
    
	/**
	 * Copies all of the mappings from the specified map to this one.
	 *
	 * These mappings replace any mappings that this map had for any of the 
	 * keys currently in the specified Map.
	 *
	 * @param t Mappings to be stored in this map.
	 */
	public void putAll(Map<? extends Integer, ? extends V> t) {
		Iterator<? extends Map.Entry<? extends Integer, ? extends V>> i = t.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<? extends Integer, ? extends V> e = i.next();
			// Each entry goes through put(Integer, V), so a null or NO_KEY key throws partway and
			// leaves the earlier entries inserted.
			put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Clears this map so that it contains no keys.
	 */
	public void clear() {
		// Keeps the current capacity: the arrays are emptied in place rather than shrunk.
		int tab[] = keyTable;
		Object vals[] = valueTable;
		modCount++;
		for (int i = tab.length ; --i >= 0 ; ) {
			tab[i] = NO_KEY;
			vals[i] = null;
		}
		count = 0;
	}

	/**
	 * Creates a shallow copy of this map.
	 */
	public Object clone() {
		try { 
			// The tables are copied; the cached views belong to this map,
			// so they are dropped from the copy.
			IntKeyedMap t = (IntKeyedMap)super.clone();
		
			// super.clone copies count, threshold and loadFactor but would share the arrays, so
			// fresh arrays are made; the copy and the original then change independently, while
			// the value objects themselves are shared.
			int[] k = keyTable;
			int   l = k.length;
			int[] k2 = newKeyTable(l);
			System.arraycopy(k, 0, k2, 0, l);
			t.keyTable = k2;

			Object[] v = valueTable;
			Object[] v2 = new Object[l];
			System.arraycopy(v, 0, v2, 0, l);
			t.valueTable = v2;
		
			t.keySet = null;
			t.entrySet = null;
			t.values = null;
			// The copy starts its own modification count, since no iterator exists on it yet.
			t.modCount = 0;
			return t;

		} catch (CloneNotSupportedException e) { 
			throw new Error("Cloneable");
		}
	}

	/**
	 * @see com.solvatro.util.DeepCloneable#deepClone(java.util.Map)
	 */
	public Object deepClone(Map all)
		throws	CloneNotSupportedException
	{
		try
		{
			// Starts from the shallow clone, then replaces each non-null value in the copy's value
			// table with the result of StandardUtils.deepClone(value, all).
			IntKeyedMap	clone = (IntKeyedMap)clone();
	
			// iterate over all keys and deep-copy (or clone) the value Objects
			// - the keys are opaque int values
			int		length = keyTable.length;
			Object[]	values = clone.valueTable;
	
			int i = 0;
			while (i < length)
			{
				Object value = values[i];
				if (null != value)
				{
					values[i] = StandardUtils.deepClone(value, all);
				}
				i += 1;
			}
	
			return clone;
		}

		catch (CloneNotSupportedException cnse)
		{
			throw cnse;
		}
	}

	/**
	 * Sums key ^ value.hashCode() over occupied slots, using just the key for a null value;
	 * because Integer.hashCode is the int itself, this gives the same result as the general Map
	 * hash of the same mappings.
	 */
	public final int hashCode() {
		int[]	  keyTab = keyTable;
		Object  valTab[] = valueTable;
		int tableSize = keyTab.length;
		int t = 0;
		for (int i = 0; i < tableSize; i++) {
			int key = keyTab[i];
			if (key != NO_KEY) {
				Object v = valTab[i];
				t += (v == null ? key : key ^ v.hashCode());
			}
		}
		return t;
	}
    
	public final boolean equals(Object o)
	{
		// Maps of other classes fall back to the general AbstractMap comparison.
		if (!(o instanceof IntKeyedMap))
			return super.equals(o); // Impl-general equals also does instanceof Map

		if (o == this)
			return true;

		IntKeyedMap   map = (IntKeyedMap)o;
		
		// cheap size check
		if (count != map.count)
			return false;

		// OK - walk the two tables, looking up keys/values until we find a difference or fall off the end
		Object[]	   values  = valueTable;
		int[] keys    = keyTable;
		int   tableSize = keys.length;

		// walk the keys
		Object[]	   mapValues = map.valueTable;
		// Equal counts, plus every key here being found in the other map with an equal value,
		// means the key sets match as well; lookupInternal probes the other map's own table, whose
		// capacity may differ.
		for (int i = tableSize ; i-- > 0 ; )
		{
			int key = keys[i];
			if (key == NO_KEY)
				continue;
			
			int matchIdx = map.lookupInternal(key);
			if (matchIdx == -1)
				return false;

			Object left  = values[i];
			Object right = mapValues[matchIdx];
			if (left == null ? right != null : !left.equals(right))
				return false;
		}

		return true;
	}

	/**
	 * Returns a set view of the keys contained in this map.
	 * 
	 * @return
	 * 		the collection view of the keys.
	 * */
	public final Set<Integer> keySet() {
		if (keySet == null) {
			// The view is backed by the map: size, contains, remove and clear delegate to it, and
			// its iterator walks the live tables.
			keySet = new AbstractSet<Integer>() {

				public final Iterator<Integer> iterator() {
					return new IntKeyedMapIterator(KEYS);
				}
				public final int size() {
					return count;
				}
				public final boolean contains(Object o) {
					return containsKey(o);
				}
				public final boolean remove(Object o) {
					// The count tells a removed key even when it was mapped to null
					final int before = count;
					IntKeyedMap.this.remove(o);
					return count != before;
				}
				public final void clear() {
					IntKeyedMap.this.clear();
				}
			};
		}
		return keySet;
	}

	/**
	 * Returns a collection view of the values contained in this map.
	 * 
	 * @return
	 * 		the collection view of the values.
	 */
	public final Collection values() {
		if (values==null) {
			values = new AbstractCollection<V>() {
				public final Iterator<V> iterator() {
					return new IntKeyedMapIterator(VALUES);
				}
				public final int size() {
					return count;
				}
				public final boolean contains(Object o) {
					return containsValue(o);
				}
				public final void clear() {
					IntKeyedMap.this.clear();
				}
			};
		}
	return values;
	}

	public final Set entrySet() {
		if (entrySet==null) {
			entrySet = new AbstractSet<Map.Entry<Integer, V>>() {
				public final Iterator<Map.Entry<Integer, V>> iterator() {
					return new IntKeyedMapIterator(ENTRIES);
				}

				// Probes for the entry's key as get does, then compares the stored value with the
				// entry's value, treating two nulls as equal; a non-Integer key throws
				// ClassCastException.
				public final boolean contains(Object o) {
					RuntimeException except = null;
					
					if (!(o instanceof Map.Entry))
						return false;

					final Map.Entry entry = (Map.Entry)o;
					final int  key   = ((Integer)entry.getKey()).intValue();
		
					final int keyTab[]   = keyTable;
					final int keyTabSz   = keyTab.length;
					final int hash       = key & 0x7FFFFFFF;
					int index      = hash % keyTabSz;

					int currentKey;
					while ((currentKey = keyTab[index]) != NO_KEY) {
						
						try {
						
							if (key == currentKey) {

								Object value = entry.getValue();
								return (value==null) ?
									IntKeyedMap.this.valueTable[index]==null : 
									value.equals(valueTable[index]);
							}
							
						} catch (RuntimeException e) {
							except = e;
						}
						
						if (index-- == 0)
							index = keyTabSz - 1;
					}
					
					if (except != null)
						throw except;
						
					return false;
				}

				// The slot is removed only when both key and value match; a key present with a
				// different value leaves the map unchanged and returns false.
				public final boolean remove(Object o) {
					
					RuntimeException except = null;
					
					if (!(o instanceof Map.Entry))
						return false;

					final Map.Entry entry = (Map.Entry)o;
					final int  key   = ((Integer)entry.getKey()).intValue();
		
					final int   keyTab[]   = keyTable;
					final int   keyTabSz   = keyTab.length;
					final int   hash       = key & 0x7FFFFFFF;
					int   index      = hash % keyTabSz;

					int currentKey;
					while ((currentKey = keyTab[index]) != NO_KEY) {
						
						try {
						
							if (key == currentKey) {
								Object value = entry.getValue();
								
								if (value==null) {
									if (valueTable[index]!=null)
										return false;
								} else if (!value.equals(valueTable[index]))
									return false;
								
								removeAt(index);
								return true;
							}
							
						} catch (RuntimeException e) {
							except = e;
						}
						
						if (index-- == 0)
							index  = keyTabSz - 1;
					}
					
					if (except != null)
						throw except;
						
					return false;
				}

				public final int size() {
					return count;
				}

				public final void clear() {
					IntKeyedMap.this.clear();
				}
			};
		}
	
		return entrySet;
	}

	/**
	 * Lookup a valid table index holding a key == <i>key</i>, or -1 if not found.
	 */
	protected final int lookupInternal(int key)
	{
		// Uses the same downward probe as get but returns the slot index, so callers such as
		// equals can read either table directly; -1 means the key is absent.
		RuntimeException except = null;

		int[] keyTab		    = keyTable;
		int	  keyTabSz   	    = keyTab.length;
		int   hash  		    = key & 0x7FFFFFFF;
		int   index 		    = hash % keyTabSz;

		int currentKey;
		while ((currentKey = keyTab[index]) != NO_KEY)
		{
			try
			{
				if (key == currentKey)
					return index;
			}
			
			catch (RuntimeException e)
			{
				except = e;
			}

			if (index-- == 0)
				index = keyTabSz - 1;
		}

		if (except != null)
			throw except;
			
		return -1;
	}

	/**
	 * Restore the internal consistency of the table after removing
	 * one of its entry.
	 */
	protected V removeAt(int index) {

		// Precondition: index holds a live key. Its value is returned after the table is repaired.
		int	      keyTab[] = keyTable;
		final int keyTabSz  = keyTab.length;
		Object        value[]  	  = valueTable;
		Object        val	  = value[index];

		// Backward-shift deletion: the entry at 'i' is the hole, and the
		// entries probed after it at 'lowIndex' are moved into the hole
		// when they would otherwise no longer be reachable from their
		// hash index.

		for (int i = index,    lowIndex = index ; ; ) {

			// lowIndex walks downward from the hole, wrapping below 0 to the last slot, along the
			// same path the probes follow.
			if (lowIndex == 0)
				lowIndex = keyTabSz;
			lowIndex--;

			int k = keyTab[lowIndex];

			if (k == NO_KEY) {			// we're done
				
				modCount++;
				// An empty slot ends the chain, since no entry beyond it can depend on the hole,
				// so the current hole is cleared and count drops.
				keyTab[i] = NO_KEY;
				value[i]  = null;
				count--;
				return (V)val;

			} 

			int h = k & 0x7FFFFFFF;
			int displIndex = h % keyTabSz;	// index of displaced entry
			// An entry sitting in its home slot has probe distance 0 and is never moved.
			if (displIndex != lowIndex)
			{
				// An entry's probe distance to slot s is (h - s + n) % n, where h is its home
				// slot. The entry must move when the hole is nearer its home than its current
				// slot, or a lookup would stop at the hole first. Example with 7 slots: keys 3 and
				// 10 both hash to 3 and sit at slots 3 and 2. Removing 3 leaves hole 3; the entry
				// at slot 2 gives distances 0 < 1, so 10 moves to slot 3 and slot 2 becomes the
				// hole.
				if (((displIndex - i + keyTabSz) % keyTabSz) 
					<  ((displIndex - lowIndex + keyTabSz) % keyTabSz))
				{
					keyTab[i]= keyTab[lowIndex];
					value[i] = value[lowIndex];
					 // The moved entry's old slot becomes the new hole, and the scan continues
					 // below it.
					 i=lowIndex;
				}
			}
		}
	}

	/**
	 * Each entry is a live view of one slot, reading key and value from the current tables on
	 * every call; it is meaningful only until the table changes, and setValue writes through
	 * without touching modCount.
	 */
	private class Entry<V>
		implements Map.Entry<Integer, V>
	{

		int index;

		Entry(int i)
		{
			index = i;
		}

		public final Integer getKey()
		{
			return new Integer(keyTable[index]);
		}

		public final V getValue()
		{
			return (V)valueTable[index];
		}

		public final V setValue(V value)
		{
			Object oldVal = valueTable[index];
			valueTable[index] = value;
			return (V)oldVal;
		}

		public final boolean equals(Object o)
		{
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry e = (Map.Entry) o;
			if (!getKey().equals(e.getKey()))
				return false;
			
			Object v = getValue();
			return (v == null? e.getValue() == null: v.equals(e.getValue()));
		}

		public final int hashCode()
		{
			int	   key = keyTable[index];
			Object val = getValue();
			// Uses the same per-entry formula as the map's hashCode, so the map hash equals the
			// sum of its entries' hashes.
			return val==null ? key : key ^ val.hashCode();
		}

		public final String toString()
		{
			return getKey().toString() + "=" + String.valueOf(getValue());
		}
	}

	private class IntKeyedMapIterator<V, I>
		implements Iterator
	{
		private final int type;
		
		/**
		 * The arrays are captured at creation; a later rehash replaces the map's arrays, and the
		 * modCount check in next reports that.
		 */
		private final int[]      keyTable;
		private final Object[] valueTable;

		private final int   start;
		private int   index;
		private int	  lastReturned = -1;

		/**
		 * Initialized from the map's modCount at the moment the iterator is created.
		 */
		private int	  expectedModCount = modCount;

		IntKeyedMapIterator(int type)
		{
			this.type = type;
			
			int startIndex = -1;
			keyTable       = IntKeyedMap.this.keyTable;
			valueTable     = IntKeyedMap.this.valueTable;
		
			while ((keyTable[++startIndex]) != NO_KEY);	 // start at an empty slot
			this.start = startIndex;
			int length = keyTable.length;
			
			// Advances to the first occupied slot after start; if there is none, index comes back
			// to start and hasNext is false at once.
			while (true) {
				if (++startIndex == length)		// a) wrap around
					startIndex = 0;
				if (startIndex == start			// b1) we got the iterator entry
					|| keyTable[startIndex] != IntKeyedMap.NO_KEY)	// b2) we got a key
					break;
			}

			this.index = startIndex;
		}

		public final boolean hasNext()
		{
			return index != start;
		}

		public final I next()
		{
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();

			int i = index;
			if (i == start) {
				throw new NoSuchElementException();
			}
			
			int[] tab = keyTable;
			int tabSz = tab.length;

			// Looks ahead to the next occupied slot before returning, so that hasNext is a plain
			// comparison with start.
			while (true) {
				if (++i == tabSz)		// a) wrap around
					i = 0;
				if (i == start			// b1) we got the iterator entry
					|| tab[i] != IntKeyedMap.NO_KEY)	// b2) we got a key
					break;
			}
			lastReturned = index;
			index = i;
			switch (type)
			{
				case KEYS:
					// Keys are boxed afresh on each call, and ENTRIES returns an Entry bound to
					// the slot just passed.
					return (I)new Integer(tab[lastReturned]);
				
				case VALUES:
					return (I)valueTable[lastReturned];
				
				case ENTRIES:
					return (I)new Entry(lastReturned);
			}
			
			
			return null;
		}

		public final void remove()
		{
			if (lastReturned < 0) {
				throw new IllegalStateException();
			}
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
			// removeAt increments modCount once, and expectedModCount follows it; resetting
			// lastReturned makes a second remove without next throw IllegalStateException.
			IntKeyedMap.this.removeAt(lastReturned);
			expectedModCount++;
			lastReturned = -1;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Writes IntKeyedMap to a stream.
	 */
	private final void writeObject(java.io.ObjectOutputStream s)
	 throws java.io.IOException
	{
		// All instance fields are transient, so this writes no field data; the table contents are
		// written by hand below.
		s.defaultWriteObject();

		// Write capacity, loadfactor, and count of items
    	int[] keyTab  = keyTable;
		int   length  = keyTab.length;
		Object[] valTab = valueTable;
		// The order is capacity, load factor, count, then each key followed by its value;
		// readObject reads them back in exactly this order.
		s.writeInt(length);
		s.writeFloat(loadFactor);
		s.writeInt(count);

		// Write elements.
		for (int i = length ; i-- > 0 ; ) {
			if (keyTab[i] != NO_KEY) {
				s.writeInt(keyTab[i]);
				s.writeObject(valTab[i]);
			}
		}
	}

	/**
	 * Reads IntKeyedMap from a stream
	 */
	private final void readObject(java.io.ObjectInputStream s)
		throws java.io.IOException, ClassNotFoundException
	{
		s.defaultReadObject();

		int length = s.readInt();
		loadFactor = s.readFloat();
		// The table is rebuilt at the saved capacity and threshold, so keys are placed with the
		// same hash and probe as put, without triggering a rehash.
		threshold = (int)(length * loadFactor);
		keyTable = newKeyTable(length);
		valueTable = new Object[length];

		// count is restored directly, and remaining counts down the pairs still to read.
		int remaining = count = s.readInt();

		int[] keyTab = keyTable;
		Object[] valTab = valueTable;
		while (--remaining >= 0) {
			int key = s.readInt();
			int hash = key & 0x7FFFFFFF;
			int index = hash % length;

			// Probes down to the first empty slot, as rehash does; keys from the stream are not
			// compared, so each is taken to be distinct.
			while (keyTab[index] != NO_KEY) {
				if (index-- == 0)
					index = length - 1;
			}
			keyTab[index] = key;
			valTab[index] = s.readObject();
		}
	}

}
