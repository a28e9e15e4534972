/*
 * Maps non-null keys to values, which may be null, using open addressing: two parallel arrays hold
 * keys and values, and a key sits at its hash slot or, after a collision, at the next free slot
 * found by stepping downward with wraparound. Each public operation either synchronizes on the
 * table and delegates to an unsafe counterpart that takes no lock itself, or calls that
 * counterpart directly once lock() has set the locked flag, because put, remove, clear and rehash
 * then throw. Inserts call unsafeRehash when count reaches threshold, which is kept below the
 * table length so probe loops find an empty slot. Removal shifts later chain entries back into the
 * gap instead of leaving markers. Custom serialization writes only occupied slots and rebuilds the
 * arrays on read.
 */
package com.solvatro.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;

public class HQNhashtable extends Dictionary implements Cloneable, Lockable, Serializable {
    private static final long serialVersionUID = -9067147243191997577L;

    // The hash table data.
    protected transient Object keyTable[];
    protected transient Object valueTable[];

    // is the hashtable locked
    // when locked, only read operations are allowed
    protected boolean locked = false;
    
    // The total number of entries in the hash table.
    protected transient int count = 0;

    // Rehashes the table when count reaches this threshold
    protected int threshold;

    // The load factor for the hashtable.
    protected float loadFactor;

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and the specified load factor.
     *
     * @param initialCapacity the initial capacity of the hashtable.
     * @param loadFactor the load factor of the hashtable.
     * @exception IllegalArgumentException if the initial capacity is less
     * than zero, or if the load factor is negative or greater than one.
     */
    public HQNhashtable(int initialCapacity, float loadFactor) {
	if ((initialCapacity < 0) || (loadFactor < 0.0f) || (loadFactor > 1.0f))
	    throw new IllegalArgumentException();

	// Legal factors outside this range are clamped, so 0.1 becomes 0.2 and 1.0 becomes 0.9.
	if (loadFactor < 0.2f)
	    loadFactor = 0.2f;
	else if (loadFactor > 0.9f)
	    loadFactor = 0.9f;

	this.loadFactor = loadFactor;
	this.threshold = initialCapacity + 1;
	// OR-ing 1 makes the size odd; for capacity 10 at 0.75, threshold is 11 and size is
	// (int)(11/0.75) = 14, then 14|1 = 15.
	int size = (int)((initialCapacity + 1) / loadFactor) | 1;
        // Threshold must stay below the size so one slot stays empty; with the defaults (capacity
        // 0, factor 0.75) size is 1 and threshold drops to 0, so the first put rehashes to 7
        // slots.
        if (threshold >= size) threshold = size - 1;
	this.keyTable = new Object[size];
	this.valueTable = new Object[size];
    }

    /**
     * Constructs a new, empty hashtable with the specified initial capacity
     * and default load factor.
     *
     * @param initialCapacity the initial capacity of the hashtable.
     */
    public HQNhashtable(int initialCapacity) {
	this(initialCapacity, StandardUtils.DEF_LOAD_FACTOR);
    }

    /**
     * Constructs a new, empty hashtable with a default capacity and load
     * factor.
     */
    public HQNhashtable() {
	this(0);
    }


    // copy constructor
    public HQNhashtable(HQNhashtable h) {
        // Copies the arrays so the two tables change independently, though keys and values are
        // shared; locked is not copied, so the new table starts unlocked.
        int tempLength = h.keyTable.length;
        this.keyTable = new Object[tempLength];
        System.arraycopy(h.keyTable,0,this.keyTable,0,tempLength);
        this.valueTable = new Object[tempLength];
        System.arraycopy(h.valueTable,0,this.valueTable,0,tempLength);
        this.count = h.count;
        this.threshold = h.threshold;
        this.loadFactor = h.loadFactor;
        
    }

    // lock the hashtable - ensure no changes occur beyond this point
    public final synchronized void lock() {
        // One-way: no method clears the flag afterwards.
        locked = true;
    }

    // is the hashtable locked
    // when locked, only read operations are allowed
    public final boolean isLocked() {
        return locked;
    }

    // lockedException routine
    protected final void lockedException() {
        throw new RuntimeException("locked HQNhashtable");
    }

    // null key exception routine
    protected final void nullKeyException() {
        throw new RuntimeException("null hashtable key");
    }

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return  the number of keys in this hashtable.
     */
    public final int size() {
	return count;
    }

    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return  <code>true</code> if this hashtable maps no keys to values;
     *          <code>false</code> otherwise.
     */
    public final boolean isEmpty() {
	return count == 0;
    }

    /**
     * Returns an enumeration of the hashtable's keys.
     *
     * @return  an enumeration of the hashtable's keys.
     *
     * @see     Enumeration
     * @see     #elements()
     */
    public final Enumeration keys() {
        // Once locked the arrays no longer change, so the enumerator is built without taking the
        // monitor.
        if(locked) return unsafeKeys();
        synchronized (this) {
            return unsafeKeys();
        }
    }

    public Enumeration unsafeKeys() {
	    // Hands the live arrays to the enumerator with selector 0; elements passes 1 and
	    // keysElements passes 2.
	    return new HQNhashtableEnumerator(keyTable,valueTable,0);
    }

    /**
     * Returns an enumeration of the values in this hashtable.
     * Use the Enumeration methods on the returned object to fetch the elements
     * sequentially.
     *
     * @return  a enumeration of the values in this hashtable.
     *
     * @see     java.util.Enumeration
     * @see     #keys()
     */
    public final Enumeration elements() {
        if(locked) return unsafeElements();
        synchronized (this) {
            return unsafeElements();
        }
    }

    public Enumeration unsafeElements() {
	    return new HQNhashtableEnumerator(keyTable,valueTable,1);
    }

    /**
     * Returns an enumeration of the keys and elements in this hashtable.
     * Use the Enumeration methods on the returned object to fetch the keys and elements
     * sequentially.
     *
     * @return  an enumeration of the keys and element in this hashtable.
     *
     * @see     java.util.Enumeration
     * @see     #keys()
     */
    public final Enumeration keysElements() {
        if(locked) return unsafeKeysElements();
        synchronized (this) {
            return unsafeKeysElements();
        }
    }

    public Enumeration unsafeKeysElements() {
	    return new HQNhashtableEnumerator(keyTable,valueTable,2);
    }

    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>containsKey</code>
     * method.
     *
     * @param      value   a value to search for.
     * @return     <code>true</code> if some key maps to the
     *             <code>value</code> argument in this hashtable;
     *             <code>false</code> otherwise.
     * @see        #containsKey(java.lang.Object)
     */
    public final boolean contains(Object value) {
        if(locked) return unsafeContains(value);
        synchronized (this) {
            return unsafeContains(value);
        }
    }

    /**
     * Scans every slot, so cost grows with table length rather than count; a null argument matches
     * an occupied slot holding a null value, otherwise equals is called on the argument.
     */
    public boolean unsafeContains(Object value) {
	if (value == null) {
	    for (int i = keyTable.length ; i-- > 0 ;)
		if (keyTable[i] != null)
		    if (valueTable[i] == null)
			return true;
	}
	else {
	    for (int i = keyTable.length ; i-- > 0 ;)
		if (keyTable[i] != null)
		    if (value.equals(valueTable[i]))
			return true;
	}
	return false;
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param   key   possible key.
     * @return  <code>true</code> if the specified object is a key in
     *          this hashtable; <code>false</code> otherwise.
     * @see     Object#equals(java.lang.Object)
     * @see     #contains(java.lang.Object)
     */
    public final boolean containsKey(Object key) {
        if(locked) return unsafeContainsKey(key);
        synchronized (this) {
            return unsafeContainsKey(key);
        }
    }

    public boolean unsafeContainsKey(Object key) {

	if (key == null) nullKeyException();

	int len = keyTable.length;
	// Masking the sign bit keeps the index non-negative: a hashCode of -1 becomes 2147483647,
	// which in a 7-slot table gives index 1.
	int index = (key.hashCode() & 0x7FFFFFFF) % len;
	
	Object k;
	// The probe ends at the first empty slot, which exists as long as count stays below the table
	// length.
	while ((k = keyTable[index]) != null) {
	    if (key.equals(k))
		return true;
	    // Probing steps downward and wraps from slot 0 to the last slot; put and remove follow the
	    // same order so lookups find what they placed.
	    if (index-- == 0)
		index = len - 1;
	}
	return false;
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>null</code> if the key is not mapped to any value in
     *          this hashtable.
     * @see     #put(java.lang.Object, java.lang.Object)
     */
    public final Object get(Object key) {
        if(locked) return unsafeGet(key);
        synchronized (this) {
            return unsafeGet(key);
        }
    }

    /**
     * Returns null both for an absent key and for a key mapped to null; containsKey tells them
     * apart.
     */
    public Object unsafeGet(Object key) {

	// Makes sure the key is not null
	if (key == null) nullKeyException();
	
	int len = keyTable.length;
	int index = (key.hashCode() & 0x7FFFFFFF) % len;
	
	Object k;
	while ((k = keyTable[index]) != null) {
	    if (key.equals(k))
		return valueTable[index];
	    if (index-- == 0)
		index = len - 1;
	}
	return null;
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable. The key cannot be
     * <code>null</code>.
     * <p>
     * The value can be retrieved by calling the <code>get</code> method
     * with key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value to which the key was mapped in this hashtable,
     *             or <code>null</code> if the key did not have a previous
     *             mapping.
     * @exception  NullPointerException  if the key is <code>null</code>.
     * @see        #get(java.lang.Object)
     * @see        java.lang.Object#hashCode()
     */
    public final synchronized Object put(Object key, Object value) {
        return unsafePut(key,value);
    }

    /**
     * Unlike get and remove, a null key here raises NullPointerException rather than the generic
     * RuntimeException; the null check runs before the lock check.
     */
    public Object unsafePut(Object key, Object value) {

	// Makes sure key is not null
	if (key == null) 
	    throw new NullPointerException();
        if (locked) lockedException();
        
        return unsafePutInternal(key, value);
    }
    
    /**
     * Shared by unsafePut and unsafeRehash; it performs no null or lock check, so callers must
     * have done both.
     */
    private Object unsafePutInternal(Object key, Object value) {
            
        int len = keyTable.length;
        int index = (key.hashCode() & 0x7FFFFFFF) % len;
        
        Object k;
        while ((k = keyTable[index]) != null) {
            // An existing key keeps its slot and count; only the value is replaced and the old one
            // returned.
            if (key.equals(k)) {
                Object r = valueTable[index];
                valueTable[index] = value;
                return r;
            }
            if (index-- == 0)
                index = len - 1;
        }
 
       	// index now points at the empty slot that ended the probe.
       	keyTable[index] = key;
	valueTable[index] = value;
	// Rehash runs right after the insert that brings count up to threshold, keeping count below
	// the table length.
	if (++count >= threshold) 
	  unsafeRehash();

	return null;
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>null</code> if the key did not have a mapping.
     */
    public final synchronized Object remove(Object key) {
        return unsafeRemove(key);
    }

    public Object unsafeRemove(Object key) {

	// Makes sure the key is not null
	if (key == null)
	    nullKeyException();

        if(locked) lockedException();

	int len = keyTable.length;
	int index = (key.hashCode() & 0x7FFFFFFF) % len;
	
	Object k;
	while ((k = keyTable[index]) != null) {
	    if (key.equals(k)) {
		// h is the hole left by the removed entry.
		int h = index;
		Object r = valueTable[h];

		// Walks down the chain below the hole until an empty slot, pulling back any entry whose
		// probe path from its home slot passes through the hole, so later lookups do not stop
		// early at a gap.
		for (; true; ) {
		    if (index-- == 0)
			index = len - 1;
		    if (keyTable[index] == null) {

			keyTable[h] = null;
			valueTable[h] = null;
			break;
		    }
		    // Check if the natural index of 'index' would be 'h' or
		    // before 'h' (modulo len).
		    int nat = (keyTable[index].hashCode() & 
			    0x7FFFFFFF) % len;
		    // (nat-x+len)%len counts downward steps from home slot nat to slot x; an entry moves
		    // when the hole is nearer its home than its current slot. With len 7, A and B both
		    // hashing to 3, A at 3 and B at 2: removing A gives h=3, index=2, distances 0<1, so B
		    // moves to 3 and slot 2 is cleared when slot 1 is found empty.
		    if (nat != index &&
			((nat-h+len)%len)<((nat-index+len)%len)) {
			keyTable[h] = keyTable[index];
			valueTable[h] = valueTable[index];
			h = index;
		    }
		}
			

		// count drops only when the key was found; a missing key returns null and leaves the table
		// unchanged.
		count--;
		return r;
	    }
	    if (index-- == 0)
		index = len - 1;
	}
	return null;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public final synchronized void clear() {
        unsafeClear();
    }

    public void unsafeClear() {
        if (locked) lockedException();
	// Keeps the current array length, so a table that has grown stays that size.
	for (int i = keyTable.length; i-- > 0; ) {
	    keyTable[i] = null;
	    valueTable[i] = null;
	}
	count = 0;
    }

    /**
     * Creates a shallow copy of this hashtable. All the structure of the
     * hashtable itself is copied, but the keys and values are not cloned.
     * This is a relatively expensive operation.
     *
     * @return  a clone of the hashtable.
     */
    public final Object clone() {
        // A locked table cannot change, so the same instance is returned instead of a copy.
        if(locked) return this;
        synchronized (this) {
            return unsafeClone();
        }
    }

    public Object unsafeClone() {
        if(locked) return this;
        
        HQNhashtable t = null;
	try { 
            // super.clone copies count, threshold, loadFactor and locked but shares the arrays, so
            // the arrays are replaced with copies below; keys and values stay shared.
            t = (HQNhashtable)super.clone();
	} catch (CloneNotSupportedException e) { 
	    // this should never happen, because we are cloneable
	}
        int tempLength = keyTable.length;
        Object[] temp = new Object[tempLength];
        System.arraycopy(keyTable,0,temp,0,tempLength);
        t.keyTable = temp;
        temp = new Object[tempLength];
        System.arraycopy(valueTable,0,temp,0,tempLength);
        t.valueTable = temp;
        return t;
    }

    /**
     * If this table is locked, clone returns it and lock() changes nothing; otherwise a fresh copy
     * is made and then frozen.
     */
    public final Object lockedClone() {
        Object o = clone();
        ((HQNhashtable)o).lock();
        return o;
    }
    
    // return the index of the object with the hashCode and equalizer
	// -1 if no such object
 	protected int unsafeLookup(int hashCode, Object key) {
    	// Takes the hash separately and returns the slot index, or -1 when absent, so unsafeEquals
    	// can read the other table's value slot directly; the key must be non-null.
    	int len = keyTable.length;
	    int index = (hashCode & 0x7FFFFFFF) % len;
		Object k;

		while ((k = keyTable[index]) != null) {
	    	if (key.equals(keyTable[index])) return index;
	    	if (index-- == 0) index = len - 1;
		}
		return -1;
    }
    
    /**
     * Rehashes the contents of the hashtable into a hashtable with a
     * larger capacity. This method is called automatically when the
     * number of keys in the hashtable reaches the threshold derived from
     * its capacity and load factor.
     */
    protected void unsafeRehash() {

      if (locked) lockedException();

	Object[] oldKeys = keyTable;
  	Object[] oldVals = valueTable;
	int oldCapacity = oldKeys.length;
	// Grows to 4n+3 while small and 2n+1 after, keeping sizes odd: 7 becomes 31, 31 becomes 127,
	// 127 becomes 255.
	int newCapacity = ((oldCapacity < 32)? (oldCapacity*4)+3: (oldCapacity*2)+1);
	// Same rule as the constructor keeps threshold below capacity; 31 slots at 0.75 gives 23.
	threshold = (int)(newCapacity * loadFactor);
	if (threshold >= newCapacity) threshold = newCapacity - 1;
	
	keyTable = new Object[newCapacity];
	valueTable = new Object[newCapacity];
	
	// count is rebuilt by the reinserts, since unsafePutInternal increments it once per entry.
	count = 0;
	for (int i = oldCapacity ; i-- > 0 ;) {
	    if (oldKeys[i] != null) {
		// simply insert into new table
		unsafePutInternal(oldKeys[i],oldVals[i]);
	    }
	}
    }

    /**
     * Returns a rather long string representation of this hashtable.
     *
     * @return  a string description of the hashtable.
     */
    public final String toString() {
        if(locked) return unsafeToString();
        synchronized (this) {
            return unsafeToString();
        }
    }

    public String unsafeToString() {
        // Pairs the i-th key with the i-th value from two separate enumerations, so it relies on
        // both walking the slots in the same order.
        int max = size() - 1;
        StringBuffer buf = new StringBuffer();

        Enumeration k = keys();
        Enumeration e = elements();
        buf.append("{ " + count + " entries: ");
        for (int i = 0; i <= max; i++) {
            Object key = k.nextElement();
            Object val = e.nextElement();
            
            buf.append(key.toString() + "=");
            if (val != null) {
                // Array values are expanded element by element, so a key k mapping to {x, null}
                // prints as k=[ x, null ].
                if (val instanceof Object[]) {
                    Object[] valArray = (Object[]) val;
                    buf.append("[ ");
                    for (int arrayIndex = 0; arrayIndex < valArray.length; arrayIndex++) {
                        if (valArray[arrayIndex] != null)
                            buf.append(valArray[arrayIndex].toString());
                        else 
                            buf.append("null");
                        if(arrayIndex != valArray.length-1)
                            buf.append(", ");
                    }
                    buf.append(" ]");
                } else
                    buf.append(val.toString());
            }
            else buf.append("null");
            
            if (i < max) buf.append(", ");
        }
        buf.append(" }");
        return buf.toString();
    }
    
    public final synchronized int hashCode()
    {
        // XOR of per-entry terms ignores slot order, so tables equal under equals hash alike even
        // at different capacities; a null value uses a fixed constant in place of its hashCode.
        int hashCode = 602470179;
        
        int len = keyTable.length;
        
        for (int i = 0; i < len; i++) {
            Object key = keyTable[i];
            if(key != null) {
                Object value = valueTable[i];
                int valueHashCode = value == null ? 2522477 : value.hashCode();
                hashCode = hashCode ^ key.hashCode()*(8907898+valueHashCode);
            }
        }
        return hashCode;
    }
    
    public final boolean equals(Object o) {
        
        if(o == this) return true;
        
        if(o == null || !(o instanceof HQNhashtable)) return false;
        
        HQNhashtable h = (HQNhashtable)o;
        
        // A locked table needs no monitor, so at most one synchronized block is entered here; when
        // neither is locked, h is first snapshotted into a locked clone under h's monitor, and
        // only then is this table's monitor taken, so the two monitors are never held together.
        if(locked) {
            if(h.locked) return unsafeEquals(h);
            synchronized(h) { return unsafeEquals(h); }
        }
        
        if(h.locked) {
            synchronized(this) { return unsafeEquals(h); }
        }
        
        HQNhashtable temp = (HQNhashtable)h.lockedClone();
        synchronized(this) { return unsafeEquals(temp); }
    }
    
    protected boolean unsafeEquals(Object o) {
        if(o == this) return true;
        
        if(o == null || !(o instanceof HQNhashtable)) return false;
        
        HQNhashtable that = (HQNhashtable)o;
        
        // With equal counts and distinct keys, finding every key of this table in that one with an
        // equal value proves the mappings match; null values match only null.
        if(this.count != that.count) return false;
        
        int length = this.keyTable.length;
        for (int i = length; i-- > 0;) {
            Object thisKey = this.keyTable[i];
            if(thisKey != null) {
                int thatKeyIndex = that.unsafeLookup(thisKey.hashCode(), thisKey);
                
                if(thatKeyIndex == -1) return false;
                
                Object thisValue = this.valueTable[i];
                Object thatValue = that.valueTable[thatKeyIndex];
                
                if(thisValue == null ? thatValue != null : !thisValue.equals(thatValue)) return false;
            }
        }
        
        return true;
    }
    
    private final void writeObject(java.io.ObjectOutputStream s)
	throws IOException
    {
	// defaultWriteObject writes the non-transient fields locked, threshold and loadFactor; the
	// transient arrays and count are written by hand below.
	s.defaultWriteObject();

        int sizeMax = keyTable.length;

	// Write out size of buckets
	s.writeInt(sizeMax);
	
	// Write out count of elements
	s.writeInt(count);

	// Write out keys/values
        for (int i = sizeMax ; i-- > 0 ;) {
            Object key = keyTable[i];
            if (key != null) {
                s.writeObject(key);
                s.writeObject(valueTable[i]);
            }
	     }

    }

    private final void readObject(java.io.ObjectInputStream s)
	throws IOException, ClassNotFoundException
    {
	// Read in the lock flag, threshold, and loadfactor
	s.defaultReadObject();

	// Read in size of buckets
	int size = s.readInt();
	// Arrays get the writer's length, so the threshold read back by defaultReadObject still fits
	// them.
	keyTable = new Object[size];
	valueTable = new Object[size];
	
	// Read in count of elements
	count = s.readInt();
	int c = count;

	// Read in entries
	while (c-- > 0) {
	    Object k = s.readObject();
	    // Each key is placed by its hashCode in the reading runtime, stepping down to the first
	    // free slot; no equals check is made because the written keys came from one table and are
	    // distinct.
	    int index = (k.hashCode() & 0x7FFFFFFF) % size;
	    while (keyTable[index] != null) {
		if (index-- == 0)
		    index = size-1;
            }
	    keyTable[index] = k;
	    valueTable[index] = s.readObject();
        }
    }

}
