/*
 * Keeps a set of non-null elements in an open-addressed table, where two parallel arrays hold each
 * element and its hash code, and a code of 0 marks an empty slot, so a real hash of 0 is stored as
 * 1. Collisions are resolved by probing downward one slot at a time, wrapping from slot 0 to the
 * last slot. Lookup, insertion and removal all follow this sequence and stop at the first empty
 * slot, so every method relies on at least one slot staying empty. All insertion goes through
 * mapPut, which grows the table through rehash once the count reaches the threshold, and all
 * deletion goes through remove(int), which shifts later chain members back into the hole. The
 * iterator walks slots upward from an empty slot and fails fast through modCount, while clone,
 * deepClone and the serialization hooks rebuild the two arrays themselves.
 */
package com.solvatro.util;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Null is never stored: mapPut throws NullPointerException for it, while contains, remove, mapGet
 * and mapRemove answer false or null.
 */
public class ClosedHashSet< E > extends AbstractSet< E > 
                                implements DeepCloneable, Serializable {

	private static final long serialVersionUID = -8010779825045953132L;

	/**
	 * Hash code of the element in the same slot of table, or 0 for an empty slot; probes compare
	 * these before calling equals, and remove(int) and rehash recompute home slots from them
	 * without calling hashCode again.
	 */
	private transient int[]    hashCodes;
	private transient Object[] table;
	
	/**
	 * Number of occupied slots, kept strictly below the table length after every add because
	 * reaching threshold, which is at most the length, triggers rehash.
	 */
	private transient int count;
    /**
     * Count at which mapPut grows the table, (int)(capacity * loadFactor); not transient, so
     * defaultReadObject restores it.
     */
    private          int threshold;
    /**
     * Held in (0, 1] by both the constructor and readObject, which keeps threshold at or below the
     * capacity.
     */
    private final    float loadFactor;
    /**
     * Bumped by each structural change so open iterators can detect it; transient, and reset to 0
     * in clones.
     */
    private transient int modCount;
    
    public ClosedHashSet(final int initialCapacity,final float loadFactor) {
        super();
        if (initialCapacity<0) {
            throw new IllegalArgumentException("Illegal Initial Capacity: "+initialCapacity);
        }
        if ((loadFactor > 1.0f) || (loadFactor <= 0.0f)) {
            throw new IllegalArgumentException("Illegal Load factor: "+loadFactor);
        }
        final int capacity;
        // A capacity of 0 becomes 1 so the modulo in every probe never divides by zero.
        if (initialCapacity == 0) {
            capacity = 1;
        } else {
            capacity = initialCapacity;
        }
        this.loadFactor  = loadFactor;
        this.hashCodes   = new int[capacity];
        this.table       = new Object[capacity];
        // With the default 0.75 and capacity 1 this is (int)0.75 = 0, so the first add at once
        // grows the table to 7 slots.
        this.threshold   = (int)(capacity * loadFactor);
    }
	
    public ClosedHashSet(final int initialCapacity) {
        this(initialCapacity,StandardUtils.DEF_LOAD_FACTOR);
    }

    public ClosedHashSet() {
        this(1,StandardUtils.DEF_LOAD_FACTOR);
    }

    public final int capacity() {
        return this.table.length;
    }

    public final float loadFactor() {
        return this.loadFactor;
    }

    public ClosedHashSet(final Collection collection) {
        // Sizes the table from the collection's size first, then fills it through addAll, which
        // calls add for each element.
        this(StandardUtils.capacityFor(collection.size()));
        this.addAll(collection);
    }
	
    public static final <T> ClosedHashSet<T> forSize(final int desiredSize) {
        return new ClosedHashSet<T>(StandardUtils.capacityFor(desiredSize));
    }
    
    public final int size() {
        return this.count;
    }
    
    public final boolean isEmpty() {
        return this.count==0;
    }
    
	public final boolean contains(final Object object) {
	    if (object==null) {
	        return false;
	    }
	    final int[]    hashCodes = this.hashCodes;
        final int        hashSize = hashCodes.length;
        final Object[]   table    = this.table;
        int hashcode = object.hashCode();
        if (hashcode == 0) {
            hashcode = 1;
        }
        // Masking the sign bit keeps the remainder non-negative; for example a hash of -5 masks to
        // 2147483643, which leaves slot 4 in a table of 7.
        int hashentry = (hashcode&0x7FFFFFFF)%hashSize;

        for (int testh = hashCodes[hashentry]; 0 != testh; 
                                          --hashentry, testh = hashCodes[hashentry]) {
            if (hashcode == testh) {
                if (object.equals(table[hashentry])) {
                    return true;
                }
            }
            // Setting hashSize here lets the loop's decrement land on the last slot, so this probe
            // wraps exactly like the while-loop probes elsewhere.
            if (0 == hashentry) {
                hashentry = hashSize;
            }
        }
	    return false;
	}

	public final Iterator iterator() {
        return new ClosedHashIterator();
    }	
	
	/**
	 * mapPut stores the argument unless an equal element is already held; the result is true
	 * when it stored it, which the count shows even when the same instance is added again.
	 */
	public final boolean add(final E object) {
	    final int before = this.count;
	    mapPut(object);
	    return (this.count != before);
	}

	/**
	 * Locates the slot with the same downward probe as contains, then delegates to remove(int) so
	 * the chain behind the removed entry is repaired.
	 */
	public final boolean remove(final Object object) {
	    if (object == null) {
	        return false;
	    }
	    {
	        final int[] hashCodes = this.hashCodes;
	        final int hashSize = hashCodes.length;
	        final Object[] table = this.table;
	        int hashcode = object.hashCode();
	        if (hashcode == 0) {
	            hashcode = 1;
	        }
	        int hashentry = (hashcode&0x7FFFFFFF)%hashSize;
	
	        int testh;
	        while (0 != (testh = hashCodes[hashentry])) {
	            if (hashcode == testh) {
	                Object entry = table[hashentry];
	                if (object.equals(entry)) {
	                    remove(hashentry);
	                    return true;
	                }
	            }
	            if (0 == hashentry) {
	                hashentry = hashSize - 1;
	            } else {
	                --hashentry;
	            }
	        }
	        return false;
	    }
	}



	public final void clear() {
	    {
	        final int[] hashCodes = this.hashCodes;
	        final Object[] table = this.table;
	        // Empties both arrays in place and keeps the capacity; the modCount bump makes open
	        // iterators fail on their next call.
	        this.modCount++;
	        int index = table.length;
	        while (index-- > 0) {
	            hashCodes[index] = 0;
	            table[index] = null;
	        }
	        this.count = 0;
	    }
	}

    /**
     * Elements come out in slot order, which depends on hash codes and capacity rather than
     * insertion order.
     */
    public Object[] toArray() {
        final Object[] values = new Object[this.count];
        final int[] hashCodes = this.hashCodes;
        final int baseindex = hashCodes.length;
        final Object[] table = this.table;
        int count    = 0;
        for (int index=0;index<baseindex;index+=1) {
            if (0 != hashCodes[index]) {
                values[count++] = table[index];
            }
        }
        return values;
    }

    /** Copies the entries into an array of the given component type.
     * @param array - an array of the intended component type, used if it is large enough.
     * @return values cast and stored in array, or in a new array of the same component type.
     */
    public <T> T[] toArray(final T[] array) {
        final int count = this.count;
        T[] values = array;
        // A new array gets the given array's runtime component type, so the unchecked casts below
        // store into a correctly typed array.
        if (values.length < count) {
            values = (T[])Array.newInstance(values.getClass().getComponentType(),count);
        }
        final int[] hashCodes = this.hashCodes;
        final int baseindex = hashCodes.length;
        final Object[]   table    = this.table;
        int setcount = 0;
        for (int index=0;index<baseindex;index+=1) {
            if (0 != hashCodes[index]) {
                values[setcount++] = (T)table[index];
            }
        }
        // Only the one slot after the last element is nulled as a terminator, as the Collection
        // contract describes; later slots keep their contents.
        if (values.length > count) {
            values[count] = null;
        }
        return values;
    }
	
    /**
     * Copies both arrays so the clone's table changes independently, while the elements themselves
     * are shared; count, threshold and loadFactor come across through super.clone.
     */
    public Object clone() {
        try {
            ClosedHashSet cloned = (ClosedHashSet)super.clone();
            final int[] hashCodes = this.hashCodes;
            final int hashSize = hashCodes.length;
            
            final int[] copyCodes = new int[hashSize];
            System.arraycopy(hashCodes,0,copyCodes,0,hashSize);
    
            cloned.hashCodes = copyCodes;
            
            final Object[] table = this.table;
            final Object[] tabCopy = new Object[hashSize];
            System.arraycopy(table,0,tabCopy,0,hashSize);
    
            cloned.table = tabCopy;
            cloned.modCount=0;
            return cloned;
        } catch (CloneNotSupportedException neverHappens) {
            throw new Error("Cloneable");
        }
    }
    
    /**
     * Fills fresh arrays of the same length with copies made by StandardUtils.deepClone using the
     * given context map, reinserting each copy under its own hashCode, since a copy's hash need
     * not match its original's stored code.
     */
    public Object deepClone(Map context) throws CloneNotSupportedException {
        try {
            ClosedHashSet cloned = (ClosedHashSet)super.clone();
            
            final int[] hashCodes = this.hashCodes;
            final int hashSize = hashCodes.length;
            
            final int[] copyCodes = new int[hashSize];
            cloned.hashCodes   = copyCodes;
            
            final Object[] table = this.table;
            final Object[] tabCopy = new Object[hashSize];
            cloned.table = tabCopy;
            
            cloning:
            for (int index=0;index<hashSize;index+=1) {
                if (0 != hashCodes[index]) {
                    RuntimeException cloneFailure = null;
                    final Object item = StandardUtils.deepClone(table[index],context);
                    int hashcode = item.hashCode();
                    if (0 == hashcode) {
                        hashcode = 1;
                    }
                    
                    int hashentry = (hashcode&0x7FFFFFFF)%hashSize;
                    int testh;
                    while (0 != (testh = copyCodes[hashentry])) {
                        try {
                            if (hashcode == testh) {
                                if (item.equals(tabCopy[hashentry])) {
                                    // An equal clone is already stored, so this one is skipped
                                    // and not counted
                                    cloned.count--;
                                    continue cloning;
                                }
                            }
                        } catch (RuntimeException caught) {
                            // A RuntimeException from equals is held while probing goes on; once
                            // an empty slot ends the probe, the last held one is thrown and the
                            // copy is not stored.
                            cloneFailure = caught;
                        }
                        if (0 == hashentry) {
                            hashentry = hashSize - 1;
                        } else {
                            --hashentry;
                        }
                    }
                    if (null!=cloneFailure) {
                        throw cloneFailure;
                    }
                    // The probe stopped on an empty slot, so the copy and its adjusted code go
                    // there.
                    copyCodes[hashentry] = hashcode;
                    tabCopy[hashentry]   = item;
                }
            }
            cloned.modCount=0;
            return cloned;
        } catch (CloneNotSupportedException notSupported) {
            throw notSupported;
        }
    }
    
	/**
	 * Walks slots upward from an empty start slot, wrapping at the end, and finishes on returning
	 * to it. It holds the arrays current at creation; a rehash replaces them but bumps modCount,
	 * so next throws rather than reading the old arrays.
	 */
	private class ClosedHashIterator implements Iterator {
		
		private final int[]      hashCodes;
		private final Object[]   table;
		private final int        start;
		
		private       int        index;
		
		private       int        iterModCount;
		/**
		 * Slot of the element last returned by next, or -1 when there is none to remove.
		 */
		private       int        lastReturned;

		ClosedHashIterator() {
			this.lastReturned = -1;
			this.iterModCount = ClosedHashSet.this.modCount;

			// Start from the first empty slot, then find the first occupied one after it
			int index = -1;
			// This search needs an empty slot, which the count kept below capacity provides.
			final int[] hashCodes = ClosedHashSet.this.hashCodes;
			do {
				++index;
			} while (0 != hashCodes[index]);
			final int lowIndex = index;
			final int baseindex = hashCodes.length;
			// Moves to the first occupied slot after lowIndex; an empty set brings it back to
			// lowIndex, so hasNext is false at once.
			do {
				if (++index == baseindex) {
					index = 0;
				}
			} while ((index!=lowIndex)&&(0 == hashCodes[index]));
			this.hashCodes = hashCodes;
			this.table = ClosedHashSet.this.table;
			this.start = lowIndex;
			this.index = index;
			
		}
		
		public final boolean hasNext() {
			return this.index!=this.start;			
		}
		
		public final E next() {
			{
				if (ClosedHashSet.this.modCount!=this.iterModCount) { 
					throw new ConcurrentModificationException();
				}
				final int index = this.index;
				final int start = this.start;
				if (index == start) {
				    throw new NoSuchElementException();
				}
				final int[] hashCodes = this.hashCodes;
				final int baseindex = hashCodes.length;
				// Looks ahead to the next occupied slot, or back to start if none remain, so
				// hasNext is right before the next call.
				int test = index;
				do {
					if (++test == baseindex) {
						test = 0;
					}
				} while ((test!=start)&&(0 == hashCodes[test]));
				this.lastReturned = index;
				this.index = test;
				return (E)this.table[index];
			}
		}
		
		/**
		 * remove(int) scans downward from the removed slot only until an empty slot, and start is
		 * empty, so every entry it shifts lies between start and lastReturned and was already
		 * returned; nothing is skipped or repeated, and index stays on an unvisited element.
		 */
		public final void remove() {
			final int lastr = this.lastReturned;
			if (lastr < 0) {
			    throw new IllegalStateException();
			}
			{
				if (ClosedHashSet.this.modCount!=this.iterModCount) {
				    throw new ConcurrentModificationException();
				}
				ClosedHashSet.this.remove(lastr);
				// remove(int) bumps modCount once, so matching it here keeps this iterator valid
				// while other iterators over the set will fail.
				this.iterModCount+=1;
				this.lastReturned = -1;
			}
		}
		
	}

    /**
     * Returns the stored element equal to the argument, or null if none, so a caller can exchange
     * an equal object for the instance already held.
     */
    public final E mapGet(final E object) {
        {
            if (object==null) {
                return null;
            }
            final int[] hashCodes = this.hashCodes;
            final Object[] table = this.table;
            final int hashSize = table.length;
            int hashcode = object.hashCode();
            if (hashcode == 0) {
                hashcode = 1;
            }
            int hashentry = (hashcode&0x7FFFFFFF)%hashSize;

            int testh;
            while (0 != (testh = hashCodes[hashentry])) {
                if (hashcode == testh) {
                    Object test = table[hashentry];
                    if (object.equals(test)) {
                        return (E)test;
                    }
                }
                if (0 == hashentry) {
                    hashentry = hashSize - 1;
                } else {
                    --hashentry;
                }

            }
            return null;
        }
    }

    /** If a field in the key is modified so that it no longer passes the equality test with 
     *  other entries there will be a structural problem in the set. It may still be
     *  iterated successfully.
     * 
     * @param object
     * @return the equal element already stored, if any, or object if it was added.
     */

    public final E mapPut(final E object) {
        {
            if (object==null) {
                throw new NullPointerException();
            }
            final int[] hashCodes = this.hashCodes;
            final int hashSize = hashCodes.length;
            final Object[] table = this.table;
            int hashcode = object.hashCode();
            if (hashcode == 0) {
                hashcode = 1;
            }
            int hashentry = (hashcode&0x7FFFFFFF)%hashSize;

            
            int testh;
            // Same downward probe as contains; on falling through, hashentry rests on the empty
            // slot ending the chain, where the new element goes.
            while (0 != (testh = hashCodes[hashentry])) {
                if (hashcode == testh) {
                    Object test = table[hashentry];
                    if (object.equals(test)) {
                        return (E)test;
                    }
                }
                if (0 == hashentry) {
                    hashentry = hashSize - 1;
                } else {
                    --hashentry;
                }

            }
            this.modCount+=1;
            hashCodes[hashentry] = hashcode;
            table[hashentry]     = object;
            this.count += 1;
            // The check follows the insert, and the slot just used was known to be empty. With
            // loadFactor 0.75, 7 slots give threshold 5, so the fifth element grows the table to
            // 31 slots.
            if (this.count >= this.threshold) {
                rehash();
            }
            return object;
        }
    }  
    
    /** If a field in the key is modified so that it no longer passes the equality test with 
     *  other entries there will be a structural problem in the set. It may still be
     *  iterated successfully.
     * 
     * @param object
     * @return the element previously stored, if any, or null if no copy was stored.
     */

    public final E mapRemove(final E object) {
        // Works like remove(Object) but returns the element that was held, which may be a
        // different instance equal to the argument.
        if (object==null) {
            return null;
        }
        {
            final int[] hashCodes = this.hashCodes;
            final int hashSize = hashCodes.length;
            final Object[] table = this.table;
            int hashcode = object.hashCode();
            if (hashcode == 0) {
                hashcode = 1;
            }
            int hashentry = (hashcode&0x7FFFFFFF)%hashSize;

            
            int testh;
            while (0 != (testh = hashCodes[hashentry])) {
                if (hashcode == testh) {
                    Object test = table[hashentry];
                    if (object.equals(test)) {
                        return remove(hashentry);
                    }
                }
                if (0 == hashentry) {
                    hashentry = hashSize - 1;
                } else {
                    --hashentry;
                }

            }
            return null;
        }
    }  

	/**
	 * The arrays are transient, so only the table length, the count and each element are written,
	 * scanning slots from the highest down.
	 */
	private final void writeObject(ObjectOutputStream s)
	throws IOException {
		// Write out the non-transient fields
		s.defaultWriteObject();
		final int[] hashCodes = this.hashCodes;
		final int size = hashCodes.length;
		final Object[] table = this.table;
		
		// Write out actual size of table
		s.writeInt(size);

		// Write out count next
		s.writeInt(this.count);

		// Write out elements
		int index = size;
		while (index-- > 0) {
			if (0 != hashCodes[index]) {
				s.writeObject(table[index]);
			}
		}
	}

	/**
	 * Rebuilds a table of the written length by reinserting each element under the hashCode it has
	 * now, which can differ from when it was written; no equals check is made, so elements are
	 * placed as read.
	 */
	private final void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException {
		// Read in the non-transient fields
		s.defaultReadObject();

		if ((this.loadFactor > 1.0f) || (this.loadFactor <= 0.0f)) {
			throw new InvalidObjectException("Illegal Load factor: "+this.loadFactor);
		}

		// Read in array size of table
		final int size = s.readInt();
		if (size <= 0) {
			throw new InvalidObjectException("Illegal table size: "+size);
		}

		// Read in count
		final int streamCount = s.readInt();
		// A count below the table length leaves an empty slot, so every reinsertion probe below
		// ends.
		if ((streamCount < 0) || (streamCount >= size)) {
			throw new InvalidObjectException("Illegal count: "+streamCount);
		}

	    this.hashCodes = new int[size];
		final Object[] table = this.table = new Object[size];

		int count = this.count = streamCount;
		
		// Read the elements and put them in the table
		int index = count;
		while (index-- > 0) {
			final Object element = s.readObject();
			int hashcode = element.hashCode();
			if (hashcode == 0) {
				hashcode = 1;
			}
			int hashentry = (hashcode&0x7FFFFFFF)%size;
			
			while (0 != hashCodes[hashentry]) {
				if (0==hashentry) {
					hashentry=size-1;
				} else {
					hashentry--;
				}
			}
			hashCodes[hashentry] = hashcode;
			table[hashentry] = element;
		}
	}
	
	/**
	 * Deletes the entry at hashentry and returns it by backward shifting: the scan follows the
	 * probe direction from the hole to the next empty slot, and any entry whose path from its home
	 * slot passes the hole moves into it, its old slot becoming the new hole.
	 */
	private final E remove(int hashentry) {
	    final int[] hashCodes = this.hashCodes;
	    final int hashSize = hashCodes.length;
	    final Object[] table = this.table;
	    final Object content = table[hashentry];
	    int index = hashentry;
	    // Move later entries of the probe sequence into the hole so they stay reachable
	    for (;;) {
	        if (index==0) {
	            index = hashSize;
	        }
	        --index;
	        final int code = hashCodes[index];
	        if (0==code) {
	            break;
	        }
	        // Home slot recomputed from the stored code, which is already nonzero, so it matches
	        // the slot lookups start from.
	        final int fixhash = (code&0x7FFFFFFF)%hashSize;
	        if (fixhash==index) {
	            continue;
	        }
	        // Distances count downward from home, the probe direction. With 7 slots and the hole
	        // at 5, an entry at 3 with home 6 has distances 1 and 3, so it moves to 5 and slot 3
	        // becomes the hole; with home 4 they are 6 and 1, so it stays, since slot 5 is off its
	        // probe path.
	        if (((fixhash - hashentry) + hashSize) % hashSize 
	            < ((fixhash - index) + hashSize) % hashSize) {
	            hashCodes[hashentry] = code;
	            table[hashentry] = table[index];
	            hashentry=index;
	        }       
	    }
	    // Only the final hole is cleared, after all shifts, so the count drops by exactly one.
	    this.modCount+=1;
	    hashCodes[hashentry] = 0;
	    table[hashentry]     = null;
	    this.count -= 1;
	    return (E)content;
	}
	
	/**
	 * Grows to 4n+3 below 32 slots and 2n+1 from there, keeping sizes odd: 1, 7, 31, 127, 255 and
	 * so on.
	 */
	private final void rehash() {
	    final int[]      oldHashCodes = this.hashCodes;
	    final Object[]   oldTable     = this.table;
	    final int oldSize = oldTable.length;
	    final int newSize;
	    if (oldSize < 32) {
	        newSize = 4*oldSize + 3;
	    } else {
	        newSize = 2 * oldSize + 1;
	    }
	    final int[]    newHashCodes = new int[newSize];
	    final Object[] newTable     = new Object[newSize];
	    // Bumps modCount so iterators holding the old arrays fail instead of reading them.
	    this.modCount++;
	    this.hashCodes = newHashCodes;
	    this.table     = newTable;
	    this.threshold = (int)(newSize * this.loadFactor);
	    int oldEntry = oldSize;
	    // Reinserts from the stored codes alone, with no hashCode or equals calls, since entries
	    // are already distinct; each lands on the first empty slot of its downward probe in the
	    // new table.
	    while (oldEntry-- > 0) {
	        int hashcode = oldHashCodes[oldEntry];
	        if (hashcode != 0) {
	            int hashentry = (hashcode&0x7FFFFFFF)%newSize;
	            while (0 != newHashCodes[hashentry]) {
	                if (0==hashentry) {
	                    hashentry = newSize - 1;
	                } else {
	                    --hashentry;
	                }
	            }
	            newHashCodes[hashentry] = hashcode;
	            newTable[hashentry] = oldTable[oldEntry];
	        }
	    }
	    
	}
	
}
