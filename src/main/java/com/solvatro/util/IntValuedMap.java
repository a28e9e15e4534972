/*
 * Maps keys to non-negative ints in an open-addressed table made of three parallel arrays: a
 * stored hash code per slot, the key, and the primitive value. A zero hash code marks an empty
 * slot, so a key whose hashCode is zero is stored as 1. Every lookup takes the sign-cleared hash
 * modulo the capacity as the home slot, then probes downward, wrapping from slot 0 to the last
 * slot, until it finds an equal key or an empty slot. put raises count and calls rehash once count
 * reaches threshold, which keeps at least one slot empty so that every probe loop ends. Removal
 * shifts later members of a chain back into the hole instead of leaving markers, and modCount lets
 * the key, value and entry views detect structural changes during iteration.
 */
package com.solvatro.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** Implementation of a hashtable to map an object to a non-negative integer,
  * using linear probing for collision resolution.
  * <p>
  * In practice an element's {@code hashCode()} method should provide a
  * well-distributed code ranging over the whole integer range.
  * <p>
  * The default load factor is 0.75.
  * <p>
  * The {@code hashCode()} and {@code equals()} operations have been
  * overridden so that two IntValuedMap tables are equal only if they
  * contain the same set of key/value bindings.
  */
public class IntValuedMap<K>
extends AbstractMap<K,Integer>
implements Map<K,Integer>, DeepCloneable, Serializable
{
	static final long serialVersionUID = 2050105717850523456L;

	/**
	 * Selectors handed to IntValuedMapIterator; next() switches on them to yield the slot's key, a
	 * new Integer holding its value, or an Entry bound to the slot.
	 */
	private static final int KEYS    = 0;
    	private static final int VALUES  = 1;
    	private static final int ENTRIES = 2;
    	
    	/**
    	 * getInt, put(K,int) and removeInt return this when no mapping exists; it cannot be
    	 * mistaken for a stored value because put rejects negatives.
    	 */
    	public static final int NO_KEY = -1;
    	
    	private static final String NEG_VAL_MSG = "value must be positive or zero";

	// contents of map
	transient private int[]		hashCodes;
	/**
	 * These arrays run parallel to hashCodes: while hashCodes[i] is non-zero, slot i holds the key
	 * and its int value, and clearing a slot sets them back to null and 0.
	 */
	transient private Object  []	keyTable;
	transient private int[]		valueTable;
	/**
	 * Number of occupied slots; it stays below the capacity, because put rehashes to a larger
	 * table as soon as count reaches threshold.
	 */
	transient private int		count;
	/**
	 * Computed as (int)(capacity * loadFactor); for example 7 slots at 0.75 give 5, so the fifth
	 * new key in a 7-slot table triggers rehash.
	 */
	transient private int		threshold;
	transient private float		loadFactor;
	/**
	 * Both getters return the live arrays, not copies, so writes through them change the map
	 * without updating count or modCount.
	 */
	protected final int[] getValueTable() { return valueTable; }
	protected final Object[] getKeyTable() { return keyTable; }
	
	// used by view classes
	transient private int			modCount
		= 0;
	/**
	 * The views are built lazily and cached, so repeated calls return the same instance. modCount
	 * above rises on every new-key insert, removal, clear and rehash, but not when put only
	 * overwrites a value.
	 */
	transient private Set<K>		keySet;
	transient private Set<Map.Entry<K,Integer>>	entrySet;
	transient private Collection<Integer>	values;

	/**
	*	Constructs a new, empty IntValuedMap with the specified initial
	*	capacity and the specified load factor. The threshold load factor,
	*	a floating-point number between 0 and 1, specifies the point at which the
	*	hash table should be expanded.
	*
	*	@param  initialCapacity   the initial number of buckets
	*	@param  loadFactor        a number between 0 and 1 indicating
	*				  maximum fullness before rehashing
	*				  occurs
	*/
	public IntValuedMap (int initialCapacity, float loadFactor)
	{
		// A negative capacity is refused before any array is allocated.
		if (initialCapacity < 0)
			throw new IllegalArgumentException
        		("Illegal Initial Capacity: "+initialCapacity);
		// The load factor must lie in (0, 1], which keeps threshold no larger than the number of
		// slots.
		if (loadFactor > 1 || loadFactor <= 0)
			throw new IllegalArgumentException
				("Illegal Load factor: "+loadFactor);
		// A capacity of zero is raised to one slot, so the modulo in every probe never divides by
		// zero.
		if (initialCapacity==0)
			initialCapacity = 1;
		this.loadFactor = loadFactor;
		hashCodes = new int[initialCapacity];
		keyTable = new Object[initialCapacity];
		valueTable = new int[initialCapacity];
		// The cast truncates, so 10 slots at 0.75 give a threshold of 7.
		threshold = (int)(initialCapacity * loadFactor);
	}

    
	/**
	*	Constructs a new, empty IntValuedMap with the specified initial
	*	capacity and default load factor (0.75).
	*
	*	@param   initialCapacity   the initial number of buckets.
	*/
	public IntValuedMap (int initialCapacity)
	{
		this (initialCapacity, StandardUtils.DEF_LOAD_FACTOR);
	}


	/**
	*	Constructs a new, empty IntValuedMap with a default capacity and load
	*	factor, which is <code>0.75</code>.
	*/
	public IntValuedMap ()
	{
		// One slot at 0.75 gives threshold 0, so the very first put rehashes to 7 slots (1*4+3)
		// with threshold 5.
		this (1, StandardUtils.DEF_LOAD_FACTOR);
	}


	/** Constructs a new IntValuedMap containing the bindings defined by
	  * the 'm' map.
	  */
	public IntValuedMap (Map m)
	{
		// The table is presized from the source map's size, then putAll inserts each binding, so a
		// null key, a null value or a negative value in m throws partway through the copy.
		this(StandardUtils.capacityFor(m.size()));
		putAll (m);
	}


	/** Obtains a new IntValuedMap with initial capacity to hold 'size' entries.
	  */
	public static final <K> IntValuedMap<K> forSize (int size)
	{
		// Uses the same sizing as the Map constructor but copies nothing.
		return	new IntValuedMap<K>(StandardUtils.capacityFor(size));
	}


	/**
	 *	Returns the number of keys in this hashtable.
	 *
	 *	@return  the number of keys in this hashtable.
	 */
	public final int size ()
	{
		return count;
	}


	/**
	 *	Tests if this hashtable maps no keys to values.
	 *
	 *	@return  <code>true</code> if this hashtable maps no keys to values;
	 *		 <code>false</code> otherwise.
	 */
	public final boolean isEmpty ()
	{
		return count == 0;
	}


	/**
	 *	Tests if some key maps into the specified value in this hashtable. This operation
	 *	is more expensive than the <code>containsKey</code> method.
	 *
	 *	@return  <code>true</code> if some key maps to the <code>value</code> 
	 *	argument in this hashtable as 
	 *	determined by the <tt>equals</tt> method;
	 *	<code>false</code> otherwise.
	 *
	 *	@exception  NullPointerException  if the value is <code>null</code>.
	 *
	 *	@see	    #containsKey(Object)
	 */
	public final boolean containsValue (Object value)
	{
		// The Object form casts and unboxes, so a null argument throws NullPointerException and a
		// non-Integer throws ClassCastException instead of returning false.
		return containsValue (((Integer)value).intValue()) ;
	}

	/** @see #containsValue(Object) */
	public final boolean containsValue (int value)
	{
		// Negative values are rejected here just as put rejects them.
		if (value<0) throw new IllegalArgumentException (NEG_VAL_MSG);
		final int[] 	hashCodes = this.hashCodes;
		final int[] valueTable = this.getValueTable() ;
		// Values are not hashed, so every slot is scanned; skipping slots with a zero hash keeps
		// the 0 left in a cleared slot from matching a query for 0.
		for (int i=hashCodes.length; i-->0; )
			if ( ((hashCodes[i]!=0)) && (value==valueTable[i]))
				return true;
		return false ;
	}


	/**
	 *	Tests if the specified object is a key in this hashtable.
	 *
	 *	@param   key	possible key.
	 *	@return  <code>true</code> if the specified object is a key in this
	 *	hashtable; <code>false</code> otherwise.
	 *	@see	#containsValue(Object)
	 */
	public final boolean containsKey (Object key)
	{
		// An exception from a key's equals is held rather than thrown at once. Probing continues,
		// a later matching slot still returns true, and the saved exception is rethrown only when
		// the chain ends without a match. A null key skips the search and yields false.
		RuntimeException caughtEx = null ;
		if (key!=null)
		{
			// Note that we first evaluate the field to keep the local
			// copy of the array reference in a register - otherwise
			// we get an unnecessary load of this.hashCodes each iteration
			final int[] 	hashCodes = this.hashCodes;
			Object [] keyTable = getKeyTable() ;
			final int 	length = keyTable.length;
			int index;
			int hashCode = key.hashCode();
			// Zero is reserved for empty slots, so a key hashing to 0 is stored and searched as 1;
			// every method that computes a key's hash applies the same substitution.
			if (hashCode==0) hashCode = 1 ;
			// Masking clears the sign bit so the index is never negative. A hash of 10 in a 7-slot
			// table starts at slot 3, then probes 2, 1, 0, 6, 5 and so on.
			index = (hashCode & 0x7FFFFFFF) % length;
			int testCode ;

			// We assume that there is at least one free space in
			// the table... put() guarantees this, as it rehashes
			// whenever the load factor threshold is reached.
			while ((testCode=hashCodes[index])!=0)
			{
				try
				{
					// The stored hash is compared first, so equals is only called on keys that
					// could match.
					if (
						( hashCode==testCode )
						&&
						( key.equals (keyTable[index]) )
					)
						return true;
				}
				catch (final RuntimeException e)
				{
					caughtEx=e;
				}
				// Probing steps downward and wraps from slot 0 to the last slot. Insertion and
				// removal use the same direction, and removal's chain repair depends on it.
				if (index-->0)  continue;
				else	    index = (length-1);
			}
		}
		// The held exception surfaces only when no equal key was found.
		if (caughtEx!=null)	throw caughtEx ;
		else			return false;
	}


	/**
	 *	Returns the value to which the key is mapped in this hashtable or
	 * <code>null</code> if the key is not mapped to any value in
	 * this hashtable.
	 *
	 *	@param   key   a key in the hashtable.
	 *	@return  the value to which the key is mapped in this hashtable;
	 *		 <code>null</code> if the key is not mapped to any value in
     *		     this hashtable.
	 *	@see	#put(Object, Integer)
	 */
	public final Integer get (Object key)
	{
		final int val = getInt(key) ;
		// A missing key comes back from getInt as NO_KEY and becomes null; a present value is
		// boxed into a new Integer.
		if (NO_KEY == val) return null;
		else return new Integer(val);
	}

	/** Returns a primitive value rather than a wrapped object.
	  * @see #get(Object)
	  */
	public final int getInt (Object key)
	{
		// Uses the same probe and deferred-exception rule as containsKey but returns the slot's
		// value. A null or absent key yields NO_KEY.
		RuntimeException caught = null ;
		if (key!=null)
		{
			// Note that we first evaluate the field to keep
			// the local copy of the array reference in a
			// register - otherwise we get an unnecessary
			// load of this.hashcodes each iteration
			final int[] 	hashCodes = this.hashCodes;
			final Object [] keyTable = this.getKeyTable();
			final int 	length = keyTable.length;
			int 	index;

			int hashCode = key.hashCode() ;
			if (hashCode==0) hashCode = 1 ;
			index = ( hashCode & 0x7FFFFFFF) % length;

			final int[]	valueTable = this.getValueTable() ;
			int testCode ;
			while ((testCode=hashCodes[index])!=0)
			{
				try
				{
					if 	(hashCode == testCode)
					if 	(key.equals (keyTable[index]) )
						return valueTable[index];
				}
				catch (final RuntimeException e)
				{
					caught = e ;
				}
				if (index-->0)	continue;
				else		index = (length-1);
			}


		}
		if (caught!=null)
			throw caught ;
		return NO_KEY ;
	}


	/** Returns the slot index holding the key with the given hash code,
	  * or -1 if it is not present.
	  */
	protected final int lookupInternal (int hash, K key)
	{
		RuntimeException caught = null ;

		// Note that we first evaluate the field to keep
		// the local copy of the array reference in a
		// register - otherwise we get an unnecessary
		// load of this.hashcodes each iteration
		final Object [] keyTable = this.getKeyTable();
		final int[] 	hashCodes = this.hashCodes;
		final int 	length = hashCodes.length;
		int 		index;
		
		// Callers pass a hash code already stored in a slot (equals passes the other map's stored
		// code), which is never zero, so the key's hashCode is not called again.
		index   = (hash & 0x7FFFFFFF) % length;
		
		if (hash==0)
			hash = 1 ;
		int testCode ;
		while ((testCode=hashCodes[index])!=0)
		{
			try
			{
				if 	(hash == testCode)
				if 	(key.equals(keyTable[index]) )
					return index ;
			}
			catch (final RuntimeException e)
			{
				caught = e ;
			}
			if (index-->0)	continue;
			else		index = (length-1);
		}


		if (caught!=null)
			throw caught ;
		// -1 means no slot in the chain held an equal key; callers treat it as "absent".
		return -1 ;
	}



	/**
	 * Rehashes the contents of the hashtable into a hashtable with a
	 * larger capacity. This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
	 */
	private final void rehash ()
	{
		final int[] 	hashCodes = this.hashCodes;
		final Object[] 	oldKeys = this.keyTable;
		final int[]	oldValues = this.valueTable;

		final int     	oldLength, newLength;
		oldLength	= oldValues.length ;
		// Small tables grow to four times plus three and larger ones to twice plus one, so lengths
		// run 1, 7, 31, 127, 255.
		newLength	= (oldLength<32)
	    		    ? oldLength*4+3
	    		    : oldLength*2+1
	    		    ;

		final int[]		newHashCodes = new int[newLength];
		final Object []	newKeys = new Object[newLength];
		final int[]		newValues = new int[newLength];

		// Replacing the arrays counts as a structural change, so open iterators still holding the
		// old arrays fail on their next call.
		this.modCount++;
		this.hashCodes = newHashCodes;
		this.keyTable = newKeys;
		this.valueTable = newValues;
		// The threshold is recomputed for the new length; 31 slots at 0.75 give 23.
		this.threshold = (int) (newLength * loadFactor);

		int 	hash;
		int 	newIndex;

		for (int index=oldLength; index-->0; )
		{
			// zero marks an empty slot
			if ((hash=hashCodes[index])!=0)
			{
				// The stored hash, already substituted for zero, is reused instead of calling
				// hashCode again. Each entry goes to its new home slot or the next free slot
				// downward, with no equality checks because the keys are already distinct.
				newIndex = (hash & 0x7FFFFFFF) % newLength;

				// Find the next empty slot. We know
				// that there is at least one slot
				// with a '0' key because the table is
				// never full.
				while (newHashCodes[newIndex]!=0)
	    				if (newIndex-->0) continue;
	    				else              newIndex = (newLength-1);

				// Copy the value to this "empty" slot
				newHashCodes[newIndex] = hash;
				// Key and value move with the hash code, keeping the three arrays aligned slot for
				// slot.
				newKeys [newIndex] = oldKeys[index];
				newValues [newIndex] = oldValues[index];
			}
		}

		return;
	}

	/**
	 *	Maps the specified <code>key</code> to the specified
	 *	<code>value</code> in this hashtable. Neither the key nor the
	 *	value can be <code>null</code>. <p>
	 *
	 * The value can be retrieved by calling the <code>get</code> method
	 * with a key that is equal to the original key.
     *
	 *	@param      key     the hashtable key.
	 *	@param      value   the value.
	 *	@return     the previous value of the specified key in this hashtable,
	 *	or <code>null</code> if it did not have one.
     *	@exception  NullPointerException  if the key or value is
     *	<code>null</code>.
	 *	@see     	Object#equals(Object)
	 *	@see	#get(Object)
	 */
	public Integer put (K key, Integer value)
	{
		// Unboxing makes a null value throw NullPointerException. NO_KEY from the primitive put
		// means the key was new, so null is returned.
		final int oldVal = put (key,value.intValue()) ;
		if (NO_KEY == oldVal) return null ;
		else	return new Integer (oldVal);
	}

	/** Note that keys and values must not be null, but unlike Hashtable
	  * the 'value' argument is primitive
	  * @exception IllegalArgumentException if value is negative.
	  */
	public int put (K key, int value)
	{
		// Negatives are refused so that NO_KEY (-1) can never be a stored value.
		if (value<0)
			throw new IllegalArgumentException (NEG_VAL_MSG);
		RuntimeException caught=null ;
		// This check comes before any hashing, so a null key throws without touching the table.
		if (key==null)
			throw new NullPointerException ();

		final int[] 	hashCodes = this.hashCodes;
		final Object[] 	keyTable = this.getKeyTable();
		final int 		length = keyTable.length;
		int index;
		
		// Makes sure the key is not already in the hashtable.
		// This involves going through the key chain.
		int hashCode = key.hashCode() ;
		if (hashCode==0) hashCode = 1 ;
		index = (hashCode & 0x7FFFFFFF) % length;
		int testCode ;
		// The loop either finds an equal key or stops at the first empty slot in the chain, and
		// that slot is where a new key is written.
		while ((testCode=hashCodes[index])!=0)
		{ 
			try
			{
				if (
					(hashCode == testCode)
					&&
					(key.equals(keyTable[index]))
				)
				{
					// Overwriting an existing key changes only its value, so count and modCount
					// stay unchanged and open iterators continue.
					final int[] valueTable = this.getValueTable() ;
					final int oldVal = valueTable[index];
					valueTable[index] = value;
					return oldVal;
				}
			}
			catch (final RuntimeException e)
			{
				caught = e ;
			}
			if (index-- >0) continue ;
			else	      index = length-1 ;
		}

		// An equals failure aborts the insert only when no equal key was found; nothing has been
		// written yet at this point.
		if (caught!=null)
			throw caught ;

		this.modCount++;
		
		// The write goes into the empty slot that ended the probe. rehash has not yet run, so the
		// locally held arrays are still the live ones.
		hashCodes [index] = hashCode;
		keyTable[index] = key;
		this.getValueTable()[index] = value;
		
		// Growth is checked after the write. In a 7-slot table at 0.75, the fifth new key makes
		// count 5, which reaches threshold 5, and the table grows to 31 slots.
		if (++count >= threshold)
		{
			// Rehash the hashtable if the INSERTION
			// takes it into the uncomfortable zone
			this.rehash ();
		}

		// Returning NO_KEY tells put(K,Integer) that the key was new.
		return NO_KEY;
	}

	/**
	 *	Removes the key (and its corresponding value) from this 
	 *	hashtable. This method does nothing if the key is not in the hashtable.
	 *
	 *	@param   key   the key that needs to be removed.
	 *	@return  the value to which the key had been mapped in this hashtable,
	 *		 or <code>null</code> if the key did not have a mapping.
	 */
	public Integer remove (Object key)
	{
		// NO_KEY from removeInt becomes null; any other result is the removed value, boxed.
		final int oldVal = removeInt(key) ;
		if (NO_KEY==oldVal) return null ;
		else	return new Integer (oldVal);
	}

	/**
	 * 	Helper implementation of {@link #remove(Object)} that
	 * 	returns a primitive value rather than a wrapped Integer.
	 * @see #remove(Object)
	 */
	public int removeInt(Object key)
	{
		// If an exception is thrown, we re-throw it later
		RuntimeException caught = null ;

		// A null key matches nothing, so the method returns NO_KEY.
		if (key != null)
		{
			// try to find key value 
			// Note that we first evaluate the field to keep the 
			// local copy of the array reference in a register
			// - otherwise we get an unnecessary
			// load of this.hashcodes each iteration.
			final int[]  hashCodes = this.hashCodes;
			final int    length = hashCodes.length;
			final Object[] keyTable = this.keyTable;

			int hashCode = key.hashCode() ;
			if (hashCode==0) hashCode = 1 ;
			int index = (hashCode & 0x7FFFFFFF) % length;
			int testCode ;

			// We assume that there is at least one free space in
			// the table... rehash() keeps the table from
			// filling up, so this loop terminates.
			while ( (testCode = hashCodes[index])!=0)
			{
				try
				{
					// A match is handed to remove(int), which clears the slot, repairs the chain
					// and returns the old value.
					if 	(hashCode == testCode)
					if 	( key.equals(keyTable[index]) )
						return remove(index) ;
				}
				catch (final RuntimeException e)
				{
					caught = e ;
				}
				if (index-- >0) continue ;
				else	      index = length-1 ;
			}
		}

        // The exception is rethrown only when the chain held no equal key.
        if (caught!=null)
        {
        	// Rethrow an exception raised by a key's equals()
        	throw caught ;
        }
		return NO_KEY ;
	}




	/**
	 * Copies all of the mappings from the specified map to this IntValuedMap.
	 * These mappings will replace any mappings that this IntValuedMap had for any
	 * of the keys currently in the specified Map.
	 *
	 * @param t Mappings to be stored in this map
	 * @exception  NullPointerException  if the key or value is
	 *               <code>null</code> in the specified map
	 */
	public void putAll (Map<? extends K, ? extends Integer> t)
	{
		// Each entry goes through put(K,Integer), so a null or negative value throws after the
		// earlier entries are already stored.
		final Iterator<? extends Map.Entry<? extends K, ? extends Integer>> s = t.entrySet().iterator();
		while (s.hasNext())
		{
			Map.Entry<? extends K, ? extends Integer> e = s.next();
			put (e.getKey(), e.getValue());
		}
	}

	/**
	*	Clears this hashtable so that it contains no keys.
	*/
	public void clear ()
	{
		final int[] hashCodes = this.hashCodes;
		final Object[] keyTable = this.keyTable;
		final int[] valueTable = this.valueTable;
		// Clearing is a structural change for iterators. All three arrays are reset so old keys
		// become unreachable, while capacity and threshold stay unchanged.
		this.modCount++;
		for (int index=keyTable.length;index-->0;)
		{
			hashCodes[index] = 0;
			keyTable [index] = null;
			valueTable [index] = 0;
		}
		count = 0;
	}


	/** Returns a shallow copy of this IntValuedMap instance:
	  * the elements themselves are not copied.
	  */
	public Object clone ()
	{
		try
		{
			// super.clone copies count, threshold and loadFactor. The arrays are then duplicated
			// so the two maps change independently, while the key objects themselves are shared.
			final IntValuedMap  t = (IntValuedMap)super.clone();
			final int[]		srchashCodes = this.hashCodes;
			final int	length = srchashCodes.length;
			int []	dsthashCodes;
			Object []	srcKeyTable,    dstKeyTable;
			int []	dstValueTable;

			srcKeyTable = keyTable;
			final int[]srcvalues = this.valueTable;
			dsthashCodes = new int     [length];
			dstKeyTable = new Object [length];
			dstValueTable = new int[length];
			System.arraycopy (    srchashCodes, 0, dsthashCodes, 0, length);
			System.arraycopy (    srcKeyTable, 0, dstKeyTable, 0, length);
			System.arraycopy (    srcvalues, 0, dstValueTable, 0, length);

			t.hashCodes = dsthashCodes;
			t.keyTable = dstKeyTable;
			t.valueTable = dstValueTable;
			// The views are inner objects bound to the map that built them, so they are dropped
			// here and the copy builds its own; mod counting restarts at zero.
			t.keySet = null;
			t.entrySet = null;
			t.values = null;
			t.modCount = 0;
	
			return t;
		}
		catch (final CloneNotSupportedException e)
		{
			throw new Error ("Cloneable");
		}
	}


	/** Performs deep clone of 'this' IntValuedMap
	  */
	public Object deepClone (Map cloneMap)
	throws CloneNotSupportedException
	{
		try
		{
			// Unlike clone, each key is replaced by StandardUtils.deepClone(key, cloneMap) and
			// reinserted by the clone's own hashCode, since a cloned key may hash differently.
			// Values are primitives and are copied as they are.
			IntValuedMap  t = (IntValuedMap)super.clone();
			final int[]		hashCodes = this.hashCodes;
			final int	length = hashCodes.length;
			int []		dsthashCodes;
			Object []	srcKeyTable,    dstKeyTable;
			int []		srcValueTable,  dstValueTable;

			dsthashCodes = new int     [length];
			t.hashCodes = dsthashCodes;

			srcKeyTable = keyTable;
			dstKeyTable = new Object [length];
			t.keyTable = dstKeyTable;
	
			srcValueTable = this.valueTable; 
			dstValueTable = new int[length];
			t.valueTable = dstValueTable;
	
			// This label lets an equal-key overwrite jump straight to the next source slot.
			nextEntry:
			for (int i=0; i<length; i++)
			{
				final int 		hash = hashCodes[i];
	            if (0!=hash)
	            {
					RuntimeException caught = null ;
					Object key    = srcKeyTable[i];
					int val    = srcValueTable[i];
            		// Keys already cloned through cloneMap are passed to StandardUtils.deepClone
            		// together with the map itself.
            		key = StandardUtils.deepClone (key,cloneMap);

					int hashCode = key.hashCode() ;
					if (hashCode==0) hashCode = 1 ;
					// The copy has the same capacity and no more entries, so it keeps an empty
					// slot and this probe ends.
					int index = ( hashCode & 0x7FFFFFFF) % length;

					// We assume that there is at least one free space in
					// the table... the copy has the same capacity as this
					// table, which is never full.

					int testCode ;
					while ((testCode=dsthashCodes[index])!=0)
					{
						try
						{
							if 	(hashCode==testCode)
							if 	(key.equals (dstKeyTable[index]) )
							{
								// Overwrite the value of an equal key
								dstValueTable[index] = val ;
								// When two cloned keys are equal, the later value replaces the
								// earlier one in a single slot, which is counted once.
								t.count--;
								continue nextEntry;
							}
						}
						catch (final RuntimeException e)
						{
							caught = e;
						}

						if (index-->0)	continue;
						else		index = (length-1);
					}

					// As elsewhere, an equals failure is rethrown only if the chain ended without
					// a match.
					if (caught!=null)
					{
						throw caught ;
					}
	
					// The hash stored here is the clone's own hash, with zero substituted as
					// usual.
					dsthashCodes[index] = hashCode ;
					dstKeyTable [index] = key;
					dstValueTable [index] = val;
	            }
	        }

			t.keySet = null;
			t.entrySet = null;
			t.values = null;
			t.modCount = 0;
	
			return t;
		}
		catch (final CloneNotSupportedException e)
		{
			throw e ;
		}
	}


	/**
	*	Returns a hash code value for this hashtable.
	*
	*	@see	Object#equals(Object)
	*	@see	#equals(Object)
	*/
	public final int hashCode ()
	{
		// The result is the sum of (value ^ key hash) over occupied slots, as Map.hashCode asks; the
		// stored hash only marks a slot as occupied, since it holds 1 for a key hashing to 0.
		// Addition makes it independent of slot order and capacity; a key hashing to 10 bound to 3
		// contributes 9.
		int result = 0;
		final int[] hashCodes = this.hashCodes;
		final int[] valueTable = this.getValueTable();
		final int length = hashCodes.length;

		for (int index=0;index<length;index++)
		{
			if (hashCodes[index]==0) continue ;
			final int keyHC  = keyTable[index].hashCode();

			final int valHC = valueTable[index];
			result += (valHC ^ keyHC);
		}

		return result;
	}


	/**
	*	Compares the specified Object with this hashtable for equivalence.
	*	Two instances of <tt>IntValuedMap</tt> are equal if they have the same size,				
	*	and all of their key mappings match pairwise.
	*
	*	@param  o  Object to be compared for equivalence to hashtable.
	*	@return	true if the specified Object is equal to this IntValuedMap
	*/
	public final boolean equals (Object o)
	{
		// Check that o is an IntValuedMap, as required by AbstractMap;
		// We must do this first, because otherwise we might access
		// private data such as hashCodes[] for some odd foreign class.
		if (!(o instanceof IntValuedMap))
		{
			// Other maps are compared by AbstractMap's entry-by-entry check; the instanceof test
			// comes before any access to another map's private arrays.
			return	super.equals (o);
		}

		// First check for referential equality; if no go, try a sizing
		// shortcut - then ask if the values are equal to ensure that
		// both have all the same bindings
		else if (o==this)	return	true;

		// Beyond this point both operands are IntValuedMaps, so their arrays can be read directly.
		final IntValuedMap		t = (IntValuedMap)o;
		int[]		tab;
		int[]		tab2;
		tab     = hashCodes;
		tab2    = t.hashCodes;


		// If the number of mappings differs then the maps differ.
		if (count!=t.count)
			return	false;


		// Calculate a hash code for each of the two tables,
		// and if these differ then the tables differ.
		int hc1 = tab[0];
		// Every slot's stored hash is XORed together, with empty slots contributing zero. Two maps
		// with the same keys therefore get the same result whatever their capacities or layouts;
		// codes 3 and 5 give 6 in either table. A table always has at least one slot, so tab[0]
		// exists.
		final int array1size = tab.length;
		for (int i=1;i<array1size; i++)
			hc1 ^= tab[i] ;

		int hc2 = tab2[0];
		final int array2size = tab2.length;
		for (int i=1; i<array2size; i++)
			hc2 ^= tab2[i] ;

		// A differing XOR proves the key sets differ, which saves the per-key lookups.
		if (hc1!=hc2)
			return	false;


		// Now look up each key of this map in 't' and compare
		// the values bound to it.
		final int[] valueTable = this.getValueTable();
		final int[] 	otherValueTable = t.getValueTable();
		final Object[] keyTable = this.getKeyTable();

		int location=-1, code ;
		for (int i=array1size; i-->0;  )
		{
			final Object key = keyTable[i];

			if ( (code=tab[i])!=0) 
			{
				// Each stored key is looked up in t by its stored code, and a missing key or a
				// different int ends the comparison. Since the counts match, finding every key of
				// this map in t with equal values means both maps hold exactly the same bindings.
				location = t.lookupInternal (code,(K)key);
				if (location==-1) return false;
				if (valueTable[i]!=otherValueTable[location]) return false;
			}
		}
		
		return true;
	}






	/**
	*	Returns a set view of the keys contained in this map.  The set is
	*	backed by the map, so changes to the map are reflected in the set, and
	*	vice-versa.  (If the map is modified while an iteration over the set is
	*	in progress, the results of the iteration are undefined.)  The set
	*	supports element removal, which removes the corresponding mapping
	*	from the map, via the <tt>Iterator.remove</tt>, <tt>Set.remove</tt>,
	*	<tt>removeAll</tt>, <tt>retainAll</tt>, and <tt>clear</tt> operations.
	*	It does not support the <tt>add</tt> or <tt>addAll</tt> operations.
	*/
	public final Set<K> keySet ()
	{
		// The key set is created once and delegates to the map. Membership uses containsKey, and
		// removal reports success by whether remove(Object) returned a value.
		if (keySet==null)
			keySet = new AbstractSet ()
		{
			public final Iterator iterator ()
			{
				// Keys are yielded in the slot order described on IntValuedMapIterator.
				return new IntValuedMapIterator(KEYS) ;
			}
			public final int size ()
			{
				return count ;
			}
			public final boolean contains (Object key)
			{
		        	return containsKey(key) ;
			}
			public final boolean remove (Object key)
			{
		        	return IntValuedMap.this.remove(key) != null ;
			}
			public final void clear ()
			{
				IntValuedMap.this.clear() ;
			}
		};

		return keySet;
	}


	/**
	*	Returns a collection view of the values contained in this map.  The
	*	collection is backed by the map, so changes to the map are reflected in
	*	the collection, and vice-versa.  (If the map is modified while an
	*	iteration over the collection is in progress, the results of the
	*	iteration are undefined.)  The collection supports element removal,
	*	which removes the corresponding mapping from the map, via the
	*	<tt>Iterator.remove</tt>, <tt>Collection.remove</tt>,
	*	<tt>removeAll</tt>, <tt>retainAll</tt>, and <tt>clear</tt> operations.
	*	It does not support the <tt>add</tt> or <tt>addAll</tt> operations.
	*/
	public final Collection values ()
	{
		// contains goes to containsValue(Object), so a null or non-Integer argument throws.
		// Removal falls back to AbstractCollection, which finds the value through this iterator
		// and removes it with Iterator.remove.
		if (values==null)
			values = new AbstractCollection ()
		{
			public final Iterator iterator ()
			{
				return new IntValuedMapIterator(VALUES) ;
			}
			public final int size ()
			{
				return count ;
			}
			public final boolean contains (Object value)
			{
		        	// This is a full scan of the table rather than a hashed lookup.
		        	return containsValue(value) ;
			}
			public final void clear ()
			{
				IntValuedMap.this.clear() ;
			}
		};

		return values;
	}


	/**
	*	Returns a collection view of the mappings contained in this map.  Each
	*	element in the returned collection is a <tt>Map.Entry</tt>.  The
	*	collection is backed by the map, so changes to the map are reflected in
	*	the collection, and vice-versa.  (If the map is modified while an
	*	iteration over the collection is in progress, the results of the
	*	iteration are undefined.)  The collection supports element removal,
	*	which removes the corresponding mapping from the map, via the
	*	<tt>Iterator.remove</tt>, <tt>Collection.remove</tt>,
	*	<tt>removeAll</tt>, <tt>retainAll</tt>, and <tt>clear</tt> operations.
	*	It does not support the <tt>add</tt> or <tt>addAll</tt> operations.
	*
	*	@return  a collection view of the mappings contained in this map.
	*/
	public final Set entrySet ()
	{
		// The entry set's contains and remove probe the table directly instead of using get, so
		// they can compare against the slot's int value and remove by slot index.
		if (entrySet==null)
			entrySet = new AbstractSet ()
		{
			public final Iterator iterator ()
			{
				return new IntValuedMapIterator(ENTRIES) ;
			}

			// An object counts as a member only if it is a Map.Entry whose key is present and
			// whose value is an Integer equal to the stored int.
			public final boolean contains (Object o)
			{
				RuntimeException caught = null ;

				// o must be a Map.Entry, otherwise it cannot
				// be an element of this set.
				if (!(o instanceof Map.Entry))
					return false;
			
				final Map.Entry e = (Map.Entry)o;
				final Object key  = e.getKey();

				// Now we have the key, we must look for it
				// in the IntValuedMap,
				// and if we find it then we 
				// compare the value of the object instance
				// with that of the Entry.
				final int[]  hashCodes = IntValuedMap.this.hashCodes;
				final Object[] keyTable = IntValuedMap.this.keyTable ;
				final int    length = keyTable.length;

				// The zero substitution and downward probe are the same as in containsKey.
				int hashCode = key.hashCode() ;
				if (hashCode==0) hashCode = 1 ;
				int index = (hashCode & 0x7FFFFFFF) % length;

				int testCode ;
				while ( (testCode=hashCodes[index])!=0)
				{
					try
					{
						if 	(	(hashCode==testCode)
	    					&&	(key.equals(keyTable[index]) )
						)
						{
							// A value that is not an Integer, including null, cannot match.
							final Object val = e.getValue() ;
							if (!(val instanceof Integer))
								return false ;
							else
								return ((Integer)val).intValue()
									== IntValuedMap.this.valueTable[index] ;
						}
					}
					catch (final RuntimeException ex)
					{
						caught = ex ;
					}
					if (index-- >0) continue ;
	    				else	      index = length-1 ;
				}
				if (caught!=null)
		        	{
		        		throw caught ;
		        	}
		        	else	return false;
				
			}

			// An entry is removed only when both its key and its value match. remove(int) then
			// raises modCount, so other open iterators fail.
			public final boolean remove (Object o)
			{
				RuntimeException caught=null ;

				// o must be a Map.Entry, otherwise it cannot
				// be an element of this set.
				if (!(o instanceof Map.Entry))
					return false;
			
				final Map.Entry e = (Map.Entry)o;
				final Object key  = e.getKey();

				// Now we have the key, we must look for it
				// in the IntValuedMap,
				// and if we find it then we 
				// compare the value of the object instance
				// with that of the Entry.
				final int[]  hashCodes = IntValuedMap.this.hashCodes;
				final int    length = hashCodes.length;
				final Object[] keyTable = IntValuedMap.this.keyTable ;

				int hashCode = key.hashCode() ;
				if (hashCode==0) hashCode = 1 ;
				int index = (hashCode & 0x7FFFFFFF) % length;
			
				int testCode ;
				while ( (testCode=hashCodes[index])!=0)
				{
					try
					{
						if 	(	(hashCode==testCode)
	    				&&	(key.equals(keyTable[index]) )
						)
						{
							// The key matched, but the entry is removed only if its value also
							// matches.
							final Object val = e.getValue() ;
							if (!(val instanceof Integer))
								return false ;
							else if (((Integer)val).intValue()
								!= IntValuedMap.this.valueTable[index] )
								return false ;
							else
							{
								// Removing by index skips a second search for the key.
								IntValuedMap.this.remove(index) ;
								return true ;
							}
						}
					}
					catch (final RuntimeException ex)
					{
						caught = ex ;
					}
					if (index-- >0) continue ;
					else	      index = length-1 ;
				}
				if (caught!=null)
		        	{
		        		throw caught ;
		        	}
		        	else
					return false;
			}

			public final int size ()
			{
				return count ;
			}
			
			public final void clear ()
			{
				IntValuedMap.this.clear() ;
			}
		};

		return entrySet;
	}
	

	/** Removes the mapping in the given slot, moving later entries of the
	  * probe chain back into the hole, and returns the removed value.
	  */
	protected int remove (final int index)
	{
		final int[] hashCodes = this.hashCodes;
		final int   length = hashCodes.length ;
		final Object[] keyTable = getKeyTable() ;
		final int[] valueTable = getValueTable() ;
        // The value is read before the chain is rearranged, because this slot may receive another
        // entry.
        final int oldVal = valueTable[index];

		// The loop walks the chain downward from the removed slot. Each entry whose probe path
		// from its home slot passes through the hole moves up into it, and the hole then moves to
		// where that entry was.
		int hole   = index ;	// the vacant slot
		int probe  = hole ;	// the next slot to examine

		while (true)
		{
			// Setting probe to length makes the pre-decrement below land on the last slot,
			// matching the lookup direction.
			if (probe==0) probe = length ;

	    		final int hash = hashCodes[--probe];
	    		// An empty slot ends the chain. The current hole is cleared, count drops, and
	    		// modCount rises once however many entries moved.
	    		if (hash==0)
	    		{
				modCount++ ;

				// We have reached the end of a chain
				hashCodes	[hole] = 0;
				keyTable	[hole] = null;
				valueTable	[hole] = 0 ;
	    			count--;
				return oldVal ;
	    		}
			
			// An entry moves only if the hole lies closer to its home slot, along the downward
			// path, than the entry itself does. With 7 slots, hole 5 and an entry at 4 whose home
			// is 6, the distances are 1 and 2, so it moves to 5. With home 4 the hole's distance
			// is 6 and the entry stays.
			int home = ((hash&0x7FFFFFFF) % length) ;
			if (	home!=probe	% length
	    		&&	(home-hole  +length)%length
				<(home-probe +length)%length
			)
	    		{
	    			// The vacated slot becomes the new hole. It is not cleared here, because a
	    			// later entry may still move into it.
	    			hashCodes	[hole] = hash;
				keyTable	[hole] = keyTable[probe];
				valueTable[hole] = valueTable[probe];
				hole      = probe;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	//                                                                    //
	//                      HELPER CLASS DEFINITIONS                      //
	//                                                                    //
	////////////////////////////////////////////////////////////////////////


	// We need an implementation of Map.Entry that is tied back permanently
	// to its hashtable
	private class Entry<K> implements Map.Entry<K,Integer>
	{
		/**
		 * An Entry holds only a slot index and reads the map's current arrays on every call, so it
		 * reports whatever mapping occupies that slot at call time.
		 */
		int index ;
		Entry (int index) { this.index = index ; }

		public final K getKey ()
		{
			return (K)IntValuedMap.this.keyTable[index] ;
		}

		public final Integer getValue ()
		{
			return new Integer(IntValuedMap.this.valueTable[index]) ;
		}

		/**
		 * A null argument fails the instanceof test and a negative one is refused, as in put; both
		 * throw IllegalArgumentException. Otherwise the new value is written straight into the
		 * slot without changing modCount, so iterators continue.
		 */
		public final Integer setValue (Integer val)
		{
			if (!(val instanceof Integer))
			{
				throw new IllegalArgumentException("only accepts Integer objects");
			}
			else
			{
				if (val<0) throw new IllegalArgumentException (NEG_VAL_MSG);
				final int oldVal = IntValuedMap.this.valueTable[index] ;
				IntValuedMap.this.valueTable[index] = val;
				return new Integer (oldVal);
			}
		}

		/**
		 * Another Map.Entry is equal when its key is equal and its value is an equal Integer.
		 */
		public final boolean equals (Object o)
		{
			if (!(o instanceof Map.Entry))
				return false ;
			else
			{
				Map.Entry e = (Map.Entry)o ;
				if (!getKey().equals(e.getKey()))
					return false ;
				else
				{
				        Integer valObj = getValue();
                    	return ((valObj==null) ? (e.getValue()) == null
                                            : (valObj.equals(e.getValue())) ) ;
				}
			}
		}

		/**
		 * The key's hash code is XORed with the value's hash, which is the same term
		 * IntValuedMap.hashCode adds for this slot.
		 */
		public final int hashCode ()
		{
			final int hc = getKey().hashCode() ;

		        Integer valObj = getValue() ;
			return (valObj==null) ? hc
					: (hc ^ valObj.hashCode()) ;

		}
		
		public final String toString ()
		{
			return getKey().toString() + "=" + getValue().toString() ;
		}

	}
	
	/**
	 * The iterator walks slots upward, wrapping, starting just after an empty slot and stopping
	 * when it returns to that slot, so every occupied slot is visited once. With 7 slots and slots
	 * 0 and 3 occupied, start is 1 and the order is 3, then 0.
	 */
	private class IntValuedMapIterator<K,I>
	implements Iterator
	{
		private final int type ;

		/**
		 * The arrays are captured at creation. A rehash replaces the map's arrays but also changes
		 * modCount, so next() throws before it reads stale arrays.
		 */
		private final int[]  hashCodes ;
		private final Object[] keyTable ;
		private final int[] valueTable;
		
		/**
		 * start is an empty slot marking both ends of the walk. index is the next occupied slot to
		 * return, or start when none remain.
		 */
		private final int start ;
		private int index ;
		private int lastReturned = -1 ;

		/**
		 * The snapshot is taken when the iterator is constructed; any structural change to the map
		 * after that makes next() and remove() throw.
		 */
		private int expectedModCount = modCount ;

		IntValuedMapIterator (int type)
		{
			int 		t ;

			this.type = type ;

			// We inline local copies of the key table
			// so that we can work with the table
			// even when the collection has been
			// grown.
			//
			this.hashCodes = IntValuedMap.this.hashCodes ;
			this.keyTable = IntValuedMap.this.keyTable ;
			this.valueTable = IntValuedMap.this.valueTable ;
			
			// Start from the first empty slot; the table
			// always has at least one
			t = -1 ;
			// This finds the lowest empty slot; one exists because count stays below the capacity.
			do { t++ ; } while (hashCodes[t]!=0) ;
			
			final int emptySlot = t ;
			final int keyTableLength = keyTable.length ;
			// The loop advances to the first occupied slot after start, or comes back to start
			// when the map is empty, making hasNext false at once.
			do
			{
				if (++t==keyTableLength) t = 0 ;
			} while (t!=emptySlot && hashCodes[t]==0) ;
			start = emptySlot ;
			
			index = t;
		}

		public final boolean hasNext()
		{
			return (index!=start) ;
		}
		
		public final Object next()
		{
			Object result ;

			// Check no modifications have occured since
			// the last time
			if (IntValuedMap.this.modCount != expectedModCount)
			{
				// A structural change made outside this iterator invalidates it.
				throw new ConcurrentModificationException() ;
			}

			// Check there is another element
			final int index = this.index ;
			final int start = this.start ;

			// index equals start only after every occupied slot has been returned.
			if (index==start)
			{
				throw new NoSuchElementException() ;
			}

			// Work out where to look for the next one,
			// and remember the one we are returning now
			// in case of a "remove()" call
			//
			final int[] hashCodes = this.hashCodes ;
			final int   keyTableLength = hashCodes.length ;
			// The following occupied slot is found before the current one is returned, so hasNext
			// stays cheap.
			int t = index ;
			do
			{
				if (++t==keyTableLength) t = 0 ;
			} while ((t!=start) && (hashCodes[t]==0)) ;

			// The returned slot is remembered so that remove() knows which slot to delete.
			this.lastReturned = index ;
			this.index = t;

			// Select what they'll get
			//
			result = null ;
			// The type fixed at construction chooses a key, a newly boxed value, or an Entry bound
			// to the slot.
			switch (type)
			{
				case VALUES:
					result = new Integer(valueTable[index]) ;
					break ;
				case KEYS:
					result = keyTable[index] ;
					break ;
				case ENTRIES:
					result = new Entry (index) ;
					break ;
			}	

			return result ;
		}
		
		public final void remove()
		{
			// remove() is allowed only once after each next().
			if (lastReturned<0)
			{
				throw new IllegalStateException() ;
			}
	
			// Check nothing has been updated since last time
			else if (IntValuedMap.this.modCount != expectedModCount)
			{
				throw new ConcurrentModificationException() ;
			}

			// Remove the last object returned
			IntValuedMap.this.remove(lastReturned) ;

			// Reset state ready for repeat performance
			expectedModCount++ ;
			// The increment mirrors the single one made by remove(int), so this iterator stays
			// valid while other iterators fail. Chain repair only moves entries between slots from
			// start up to the removed slot, which the walk has already passed, so no entry is
			// skipped or returned twice.
			lastReturned = -1 ;
		}

	}


	/////////////////////////////////////////////////////////////////
	//                                                             //
	//		Standard Library Support				    	//
	//	       							                //
	//   These methods implement the serializable interface for	    //
	//     the IntValuedMap class.										    //
	//                                                             //
	/////////////////////////////////////////////////////////////////


	/**
	 * Save the state of the IntValuedMap to a stream (i.e., serialize it).
     *
	 * @serialdata The <i>capacity</i> of the IntValuedMap.       (int)<br>
	 *			The <i>loadFactor</i> of the IntValuedMap (float)<br>
	 *		The <i>size</i> of the IntValuedMap (the number of
	 *			key-value mappings) (int)<br>  
	 *			The key (Object) and value (int) for each key-value 
	 *			mapping represented by the IntValuedMap<br>  
     *		The keys and values are written in no particular
	 *			order
	 * @see java.io.Serializable
	 */
	private final void writeObject (ObjectOutputStream s)
		throws IOException
	{
		// All fields are transient; the table is written below
		s.defaultWriteObject();

		final int[] hashCodes = this.hashCodes;
		final int length = hashCodes.length;
		final Object[] keyTable = this.keyTable;
		final int[] valueTable = this.valueTable;

		// The header holds capacity, load factor and count, followed by one key object and one int
		// per occupied slot, from the highest slot down.
		s.writeInt (length) ;
		s.writeFloat (this.loadFactor) ;
		s.writeInt (count) ;

		for (int i=length;i-->0;)
		{
			if ( (hashCodes[i]!=0))
			{
				s.writeObject(keyTable[i]);
				s.writeInt(valueTable[i]);
			}
		}
	}


	/**
	 * Reconstitute the IntValuedMap from a stream (i.e., deserialize it).
	 */
	private final void readObject (ObjectInputStream s)
	    throws IOException, ClassNotFoundException
	{
		// All fields are transient; the table is read below
		s.defaultReadObject();

		// Read in number of buckets and allocate the bucket array;
		int numBuckets = s.readInt() ;
		
		// The table is rebuilt at the written capacity and threshold, so the stream's header, not
		// the key count, sizes it.
		this.loadFactor = s.readFloat() ;
		this.threshold = (int)(numBuckets * this.loadFactor);
		final int[] hashCodes = this.hashCodes = new int     [numBuckets];
		final Object[] keyTable = this.keyTable  = new Object [numBuckets];
		final int[] valueTable = this.valueTable = new int[numBuckets];
		
		// Read in size (number of Mappings)
		int size = count = s.readInt() ;

		// Read the keys and values, and put the mappings in the IntValuedMap
		Object key ;
		int hashCode ;
		int val ;
		while (size-->0)
		{
			// Each key is hashed again after reading, because a deserialized object's hash code
			// can differ from the writer's. Keys go into the first free slot of their chain
			// without equality checks, since the writer's keys were distinct.
			key    = s.readObject() ;
			hashCode = key.hashCode() ;
			if (hashCode==0) hashCode = 1 ;
			int index = (hashCode & 0x7FFFFFFF) % numBuckets;
			// A table written by writeObject held fewer mappings than slots, so a free slot is
			// always found.
			while (hashCodes[index]!=0)
				if (index-->0) continue ;
				else	    index = numBuckets-1 ;

			// The value follows its key in the stream, matching writeObject's order.
			val    = s.readInt() ;

			hashCodes[index] = hashCode ;
			keyTable [index] = key ;
			valueTable [index] = val ;
		}
	}

	
	//---------------------------------------------------------------------//
	//-----------------   VISIBLE HELPER METHODS FOLLOW   -----------------//
	//---------------------------------------------------------------------//
	
	/** Returns the number of slots in the table.
	  */
	final int capacity ()
	{
		// All three arrays share this length.
		return keyTable.length ;
	}
	
	final float loadFactor ()
	{
		return loadFactor ;
	}
}
