/*
 * Stores key-value pairs in three parallel slot arrays: a stored hash (0 means empty, so a key
 * hash of 0 is kept as 1), the key and the value. Each key starts at slot (hash & 0x7fffffff) %
 * length and probes downward, wrapping from slot 0 to the last slot, until it meets its key or an
 * empty slot. Lookups, put, remove, equals, deepClone and deserialization all follow this path.
 * Removal shifts later chain entries back instead of leaving markers, and the tables grow when the
 * count reaches the threshold, so an empty slot remains to end every probe. The key, value and
 * entry views share one iterator that walks slots upward and uses modCount to detect structural
 * changes.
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

/**
 * <p>A hash map using open addressing with linear probing, supporting cloning and {@link DeepCloneable}</p>
 */
public class ClosedHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, DeepCloneable, Serializable{

	private static final long	serialVersionUID	= 7001715076036517557L;
	/**
	 * Selectors passed to ClosedHashIterator that choose whether next() yields the key, the value
	 * or an Entry view of the slot.
	 */
	private static final int	KEYS	= 0;
	private static final int	VALUES	= 1;
	private static final int	ENTRIES	= 2;
	
	/**
	 * Stored hash per slot, kept in step with keyTable and valueTable, which hold null in empty
	 * slots; 0 marks an empty slot.
	 */
	private transient int[]		hashCodes;
	private transient Object[]	keyTable;
	private transient Object[]	valueTable;
	private transient int		count;
	/**
	 * Count at which put grows the table, equal to (int)(capacity * loadFactor); it is not
	 * transient, so default serialization restores it.
	 */
	private int					threshold;
	private final float			loadFactor;
	/**
	 * Bumped by each new-key insertion, removal, clear and rehash, but not when put only replaces
	 * a value; iterators compare it to fail fast.
	 */
	private transient int		modCount;

	/**
	 * Returns the live slot array, whose unused slots hold null and whose layout changes on rehash
	 * and removal.
	 */
	protected final Object[] getKeyTable() {
		return keyTable;
	}

	protected final Object[] getValueTable() {
		return valueTable;
	}

	/**
	 * Views are created lazily and cached; clone and deepClone null them so a copy does not reuse
	 * views bound to the source map.
	 */
	private transient Set<K>			keySet;
	private transient Set<Map.Entry<K, V>> entrySet;
	private transient Collection<V>		values;

	/**
	 * The load factor must lie in (0, 1], so the threshold never exceeds the capacity and an empty
	 * slot is always left to stop probing. A capacity of 0 is raised to 1. For example, capacity
	 * 10 with load factor 0.75 gives threshold 7.
	 */
	public ClosedHashMap(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Initial Capacity: " +
			                                   initialCapacity);
		if ((loadFactor > 1.0f) || (loadFactor <= 0.0f))
			throw new IllegalArgumentException("Illegal Load factor: " +
			                                   loadFactor);
		if (initialCapacity == 0)
			initialCapacity = 1;
		this.loadFactor = loadFactor;
		hashCodes = new int[initialCapacity];
		keyTable = new Object[initialCapacity];
		valueTable = new Object[initialCapacity];
		threshold = (int) (initialCapacity * loadFactor);
	}

	public ClosedHashMap(int initialCapacity) {
		this(initialCapacity, StandardUtils.DEF_LOAD_FACTOR);
	}

	/**
	 * Starts at capacity 1 with threshold (int)0.75 = 0, so the first put immediately grows the
	 * table to 7 slots.
	 */
	public ClosedHashMap() {
		this(1, StandardUtils.DEF_LOAD_FACTOR);
	}

	/**
	 * Presizes with StandardUtils.capacityFor, then copies entries through put, so a null key in
	 * the source throws NullPointerException.
	 */
	public ClosedHashMap(Map map) {
		this(StandardUtils.capacityFor(map.size()));
		putAll(map);
	}

	public static final <K,V> ClosedHashMap<K,V> forSize(final int size){
		return new ClosedHashMap<K,V>(StandardUtils.capacityFor(size));
	}
	
	public final int size() {
		return count;
	}
	
	public final boolean isEmpty() {
		return count == 0;
	}
	
	/**
	 * Scans every slot linearly. For a null value the occupied check is needed, because empty
	 * slots also hold null in valueTable.
	 */
	public final boolean containsValue(final Object value) {
		final int		hashCodes[]	= this.hashCodes;
		final Object	valueTable[]= this.valueTable;
		if (value != null) {
			for (int index = hashCodes.length; index-- > 0; )
				if ((hashCodes[index] != 0) && (value.equals(valueTable[index])))
					return true;
		} else
			for (int index = hashCodes.length; index-- > 0; )
				if ((valueTable[index] == null) && (hashCodes[index] != 0))
					return true;
		return false;
	}
	
	/**
	 * Probes from the key's home slot downward until it reaches an empty slot. A slot matches only
	 * if its stored hash equals the adjusted key hash and equals() agrees. A null key is never
	 * stored, so it gives false.
	 */
	public final boolean containsKey(final Object key) {
		// an exception from equals() is only rethrown if no matching key is found
		RuntimeException lastException = null;
		if(key!=null){	
			final int					hashCodes[]	= this.hashCodes;
			final Object				keyTable[] 	= this.keyTable;
			int							length		= keyTable.length;
			int							hash		= key.hashCode();
			// A real hash of 0 would collide with the empty marker, so it is stored and compared
			// as 1.
			if(hash == 0)
				hash = 1;
			// Masking the sign bit keeps the index non-negative. For example, hash -8 masks to
			// 2147483640, which gives slot 1 in a 7-slot table.
			int							index		= (hash & 0x7fffffff) % length;
				
			while(true){
				int sourceHash = hashCodes[index];
				// An empty slot ends the chain. Removal never leaves gaps inside a chain, so the
				// key cannot lie further along.
				if(sourceHash == 0){
					break;
				}
				try{
					if((hash == sourceHash) && (key.equals(keyTable[index]))){
						return true;
					}
				}catch(RuntimeException x){
					// Probing continues because a later slot may still match; the exception may
					// have come from comparing with a different key.
					lastException = x;
				}
				// The probe moves downward and wraps from slot 0 to the last slot.
				if(--index == -1){
					index = length - 1;
				}
			}
		}
		if(lastException != null){
			throw lastException;
		}
		return false;
	}
	
	/**
	 * Uses the same probe as containsKey and returns null both for a missing key and for a key
	 * mapped to null.
	 */
	public final V get(final Object key) {
		// an exception from equals() is only rethrown if no matching key is found
		RuntimeException lastException = null;
		if(key!=null){	
			final int					hashCodes[]	= this.hashCodes;
			final Object				keyTable[] 	= this.keyTable;
			int							length		= keyTable.length;
			int							hash		= key.hashCode();
			if(hash == 0)
				hash = 1;
			int							index		= (hash & 0x7fffffff) % length;
				
			while(true){
				int sourceHash = hashCodes[index];
				if(sourceHash == 0){
					break;
				}
				try{
					if((hash == sourceHash) && (key.equals(keyTable[index]))){
						return (V) this.valueTable[index];
					}
				}catch(RuntimeException x){
					lastException = x;
				}
				if(--index == -1){
					index = length - 1;
				}
			}
		}
		if(lastException != null){
			throw lastException;
		}
		return null;
	}
	
	/**
	 * Grows to 4n+3 while n is below 32, and to 2n+1 after that: 1, 7, 31, 127, 255. Stored hashes
	 * are reused, so hashCode and equals are not called again. Each entry takes the first empty
	 * slot from its new home, which is enough because the keys are already distinct.
	 */
	private final void rehash() {
		int			oldHashCodes[]	= hashCodes;
		Object		oldKeyTable[]	= keyTable;
		Object		oldValueTable[]	= valueTable;
		int 		oldLength		= oldValueTable.length;
		int			newLength		= oldLength < 32 ? oldLength*4 + 3 : oldLength*2 + 1;
		int			newHashCodes[] 	= new int[newLength];
		Object		newKeyTable[]	= new Object[newLength];
		Object		newValueTable[]	= new Object[newLength];
		
		// Invalidates open iterators, whose array snapshots no longer match the tables.
		modCount++;
		hashCodes = newHashCodes;
		keyTable = newKeyTable;
		valueTable = newValueTable;
		threshold = (int) (newLength * loadFactor);
		for(int oldHandle = oldLength; oldHandle-- > 0; ){
			int hash = oldHashCodes[oldHandle];
			if(hash != 0){
				for(int newHandle = (hash & 0x7fffffff) % newLength; ; ){
					if(newHashCodes[newHandle] == 0){
						newHashCodes[newHandle] = hash;
						newKeyTable[newHandle] = oldKeyTable[oldHandle];
						newValueTable[newHandle] = oldValueTable[oldHandle];
						break;
					}else{
						if(--newHandle == -1){
							newHandle = newLength - 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Rejects null keys. An existing key has only its value replaced, with count and modCount
	 * unchanged. Otherwise the loop leaves index at the empty slot that ended the probe, and the
	 * new entry goes there.
	 */
	public V put(final K key, final V value) {
		if(key == null)
			throw new NullPointerException();

		// an exception from equals() is only rethrown if no matching key is found
		RuntimeException lastException = null;
		
		final int					hashCodes[]	= this.hashCodes;
		final Object				keyTable[] 	= this.keyTable;
		int							length		= keyTable.length;
		int							hash		= key.hashCode();
		
		if(hash == 0)
			hash = 1;
		int							index		= (hash & 0x7fffffff) % length;
			
		while(true){
			int sourceHash = hashCodes[index];
			if(sourceHash == 0){
				break;
			}
			try{
				if((hash == sourceHash) && (key.equals(keyTable[index]))){
					Object oldValue = this.valueTable[index];
					this.valueTable[index] = value;
					return (V)oldValue;
				}
			}catch(RuntimeException x){
				lastException = x;
			}
			if(--index == -1){
				index = length - 1;
			}
		}
		// If equals() threw and no match was found, nothing is inserted.
		if(lastException != null){
			throw lastException;
		}
		modCount++;
		hashCodes[index] = hash;
		keyTable[index] = key;
		valueTable[index] = value;
		// Growing as soon as count reaches the threshold keeps an empty slot. For example, with 7
		// slots and threshold 5, the fifth new key triggers growth to 31 slots.
		if(++count >= threshold ){
			rehash();
		}
		return null;
	}

	/**
	 * Finds the slot with the same probe as get, then delegates to remove(int), which closes the
	 * gap.
	 */
	public V remove(final Object key) {
		
		// an exception from equals() is only rethrown if no matching key is found
		RuntimeException lastException = null;
		if(key!=null){	
			final int					hashCodes[]	= this.hashCodes;
			final Object				keyTable[] 	= this.keyTable;
			int							length		= keyTable.length;
			int							hash		= key.hashCode();
			if(hash == 0)
				hash = 1;
			int							index		= (hash & 0x7fffffff) % length;
				
			while(true){
				int sourceHash = hashCodes[index];
				if(sourceHash == 0){
					break;
				}
				try{
					if((hash == sourceHash) && (key.equals(keyTable[index]))){
						return (V)remove(index);
					}
				}catch(RuntimeException x){
					lastException = x;
				}
				if(--index == -1){
					index = length - 1;
				}
			}
		}
		if(lastException != null){
			throw lastException;
		}
		return null;
	}
	
	/**
	 * Each entry goes through put, so a null key throws and the table may grow partway through.
	 */
	public void putAll(final Map<? extends K,? extends V> t) {
        for (Map.Entry e : t.entrySet())
            put((K)e.getKey(), (V)e.getValue());
	}
	
	/**
	 * Empties slots in place and keeps the current capacity and threshold.
	 */
	public void clear() {
		int[]		hashCodes	= this.hashCodes;
		Object[]	keyTable	= this.keyTable;
		Object[]	valueTable	= this.valueTable;
		
		modCount++;
		for(int index = keyTable.length; index-- > 0; ){
			hashCodes[index] = 0;
			keyTable[index] = null;
			valueTable[index] = null;
		}
		count = 0;
	}

	/**
	 * Copies the three arrays so that probing and removal in the clone do not disturb this map;
	 * the key and value objects themselves are shared. modCount restarts at 0.
	 */
	public Object clone() {
		try {
			final ClosedHashMap map = (ClosedHashMap)super.clone();
			final int[] hashCodes	= this.hashCodes;
			int length = hashCodes.length;
			
			final int[] mapHashCodes= new int[length];
			System.arraycopy(hashCodes, 0, mapHashCodes, 0, length);
			map.hashCodes = mapHashCodes;
			
			final Object[] keyTable		= this.keyTable;
			final Object[] mapKeyTable	= new Object[length];
			System.arraycopy(keyTable, 0, mapKeyTable, 0, length);
			map.keyTable = mapKeyTable;
			
			final Object[] valueTable	= this.valueTable;
			final Object[] mapValueTable= new Object[length];
			System.arraycopy(valueTable, 0, mapValueTable, 0, length);
			map.valueTable = mapValueTable;
			
			map.keySet = null;
			map.entrySet = null;
			map.values = null;
			map.modCount = 0;
			
			return map;
		}catch (CloneNotSupportedException e) {
			throw new Error("Cloneable");
		}
	}
	
	/**
	 * Builds tables of the same length and reinserts each key and value after
	 * StandardUtils.deepClone, passing clonedObjectReferences along. The slot is recomputed from
	 * the cloned key's hashCode, because it can differ from the source key's stored hash.
	 */
	public Object deepClone(final Map clonedObjectReferences) throws CloneNotSupportedException {
		try {
			final ClosedHashMap map = (ClosedHashMap)super.clone();
			final int[] hashCodes	= this.hashCodes;
			int length = hashCodes.length;
			
			final int[] mapHashCodes= new int[length];
			map.hashCodes = mapHashCodes;
			
			final Object[] keyTable		= this.keyTable;
			final Object[] mapKeyTable	= new Object[length];
			map.keyTable = mapKeyTable;
			
			final Object[] valueTable	= this.valueTable;
			final Object[] mapValueTable= new Object[length];
			map.valueTable = mapValueTable;
			
			for(int sourceHandle = 0; sourceHandle < length; sourceHandle++){
				if(hashCodes[sourceHandle] != 0){
					RuntimeException lastException = null;
					Object sourceKey = keyTable[sourceHandle];
					Object sourceValue = valueTable[sourceHandle];
					Object key = StandardUtils.deepClone(sourceKey, clonedObjectReferences);
					Object value = (sourceValue == null) ? null
							: StandardUtils.deepClone(sourceValue, clonedObjectReferences);
					int hash = key.hashCode();
					if(hash == 0)
						hash = 1;
					for(int targetHandle = (hash & 0x7fffffff) % length;;){
						int targetHash = mapHashCodes[targetHandle];
						if(targetHash== 0){
							mapHashCodes[targetHandle] = hash;
							mapKeyTable[targetHandle] = key;
							mapValueTable[targetHandle] = value;
							break;
						}else
						try{
							// If two cloned keys are equal, the later value overwrites the earlier
							// one in the same slot.
							if((hash == targetHash) && (key.equals(mapKeyTable[targetHandle]))){
								mapValueTable[targetHandle] = value;
								map.count--;
								// A match clears any exception recorded earlier in this probe.
								lastException = null;
								break;
							}
						}catch(RuntimeException x){
							lastException = x;
						}
						if(--targetHandle == -1){
							targetHandle = length - 1;
						}
					}
					// An exception from equals() is rethrown after the entry has already been
					// written to an empty slot, which aborts the clone.
					if(null != lastException){
						throw lastException;
					}
				}
			}

			map.keySet = null;
			map.entrySet = null;
			map.values = null;
			map.modCount = 0;
			
			return map;
		}catch (CloneNotSupportedException e) {
			throw e;
		}
	}

	/**
	 * Sums key.hashCode() ^ value.hashCode() over occupied slots, as Map.hashCode asks; the stored
	 * hash only marks a slot as occupied, since it holds 1 for a key whose hashCode is 0. Because
	 * the terms are added, the result does not depend on slot order or table size.
	 */
	public final int hashCode() {
		final int hashCodes[]	= this.hashCodes;
		final Object keyTable[]	= this.keyTable;
		final Object valueTable[]= this.valueTable;

		int length = hashCodes.length;
		int hash = 0;
		for(int index = 0; index < length; index++){
			if(hashCodes[index] != 0){
				int keyHash = keyTable[index].hashCode();
				Object value = valueTable[index];
				hash	+= (value == null) ? keyHash : (keyHash ^ value.hashCode());
			}
		}
		return hash;
	}

	/**
	 * Other Map types fall back to AbstractMap.equals. Between two ClosedHashMaps it compares
	 * counts, then the XOR of all stored hashes, then looks up each key of this map in the other
	 * and compares the values.
	 */
	public final boolean equals(final Object obj) {
		if(!(obj instanceof ClosedHashMap))
			return super.equals(obj);
		if(obj==this)
			return true;
		
		ClosedHashMap t = (ClosedHashMap)obj;
		
		final int		hashCodes[]	= this.hashCodes;
		final int		otherHashCodes[] = t.hashCodes;
		if (count != t.count)
		    return false;

		// quick rejection: compare the xor of all stored key hashes
		int length = hashCodes.length;
		// Empty slots contribute 0, so the XOR depends only on the set of stored key hashes, not
		// on table length or placement.
		int hash = hashCodes[0];
		for(int index = 1; index < length; index++){
			hash ^= hashCodes[index];
		}
		length = otherHashCodes.length;
		int otherHash = otherHashCodes[0];
		for(int index = 1; index < length; index++){
			otherHash ^= otherHashCodes[index];
		}
		if(hash != otherHash)
			return false;
			
		final Object valueTable[]= this.valueTable;
		
		final Object keyTable[]= this.keyTable;
		final Object otherValueTable[]= t.valueTable;
		for (int handle = hashCodes.length;handle-->0;) {
			Object key = keyTable[handle];
			int keyHash = hashCodes[handle];
			if (keyHash != 0) {
				// keyHash is a stored, nonzero hash, so lookupInternal starts at the same home
				// slot the other map used for that key.
				int targetHandle = t.lookupInternal(keyHash, (K)key);
				if(targetHandle==-1)
					return false;
				Object value = valueTable[handle];
				Object targetValue = otherValueTable[targetHandle];
				if (value == null ? targetValue != null : !value.equals(targetValue)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The key view forwards contains, remove and clear to the map; remove reports success
	 * according to whether the removed value was non-null.
	 */
	public final Set<K> keySet() {
		if (keySet == null)	{
			keySet = new AbstractSet<K>() {

				public final Iterator<K> iterator() {
					return new ClosedHashIterator(KEYS);
				}

				public final int size() {
					return count;
				}
				
				public final boolean contains(final Object o) {
					return containsKey(o);
				}

				public final boolean remove(final Object o) {
					// The count tells a removed key even when it was mapped to null
					final int before = count;
					ClosedHashMap.this.remove(o);
					return count != before;
				}

				public final void clear() {
					ClosedHashMap.this.clear();
				}
			};
		}
		return keySet;
	}
	
	/**
	 * The values view does not override remove, so removal goes through AbstractCollection, which
	 * uses the iterator's remove.
	 */
	public final Collection<V> values() {
		if (values == null){
			values = new AbstractCollection<V>() {

				public final Iterator<V> iterator() {
					return new ClosedHashIterator<K,V,V>(VALUES);
				}

				public final int size() {
					return count;
				}
				
				public final boolean contains(final Object o) {
					return containsValue(o);
				}

				public final void clear() {
					ClosedHashMap.this.clear();
				}
			};
		}
		return values;
	}

	public final Set<Map.Entry<K, V>> entrySet() {
		if (entrySet == null){
			entrySet = new AbstractSet<Map.Entry<K,V>>() {

				public final Iterator<Map.Entry<K,V>> iterator() {
					return new ClosedHashIterator(ENTRIES);
				}

				// Matches only when the key is present and its value equals the entry's value,
				// with null matching null. An equals() exception is rethrown only when there is no
				// match.
				@SuppressWarnings("unchecked")
				public final boolean contains(final Object o) {
					// the same lookup as containsKey(Object key)
					RuntimeException lastException = null;
					if (!(o instanceof Map.Entry))
						return false;
					Map.Entry<K,V> entry = (Map.Entry<K,V>) o;
					K key = entry.getKey();
					final int[] hashCodes= ClosedHashMap.this.hashCodes;
					final Object[] keys		= ClosedHashMap.this.keyTable;
					final int length		= keys.length;
					int hash				= key.hashCode();
					if(hash == 0)
						hash = 1;
					for(int index = (hash & 0x7fffffff) % length; ; ){
						int sourceHash = hashCodes[index];
						if(sourceHash == 0){
							break;
						}
						try{
							if((hash == sourceHash) && (key.equals(keys[index]))){
								V value = entry.getValue();
								return (value == null) ? (valueTable[index] == null) : value.equals(valueTable[index]);
							}
						}catch(RuntimeException x){
							lastException = x;
						}
						if(--index == -1){
							index = length - 1;
						}
					}
					if(lastException != null){
						throw lastException;
					}
					return false;
			}

				// Removes the slot only if both key and value match, then closes the gap with
				// remove(int).
				@SuppressWarnings("unchecked")
				public final boolean remove(final Object o) {
					// the same lookup as remove(Object key)
					RuntimeException lastException = null;
					if (!(o instanceof Map.Entry))
						return false;
					Map.Entry<K,V> entry = (Map.Entry<K,V>) o;
					K key = entry.getKey();
					final int[] hashCodes= ClosedHashMap.this.hashCodes;
					int length = hashCodes.length;
					final Object[] keys		= ClosedHashMap.this.keyTable;
					
					int hash = key.hashCode();
					if(hash == 0)
						hash = 1;
					for(int index = (hash & 0x7fffffff) % length; ; ){
						int sourceHash = hashCodes[index];
						if(sourceHash == 0){
							break;
						}
						try{
							if((hash == sourceHash) && (key.equals(keys[index]))){
								V value = entry.getValue();
								if(value == null){
									if(valueTable[index] != null)
										return false;
								}else{
									if(!value.equals(valueTable[index]))
										return false;
								}
								ClosedHashMap.this.remove(index);
								return true;
							}
						}catch(RuntimeException x){
							lastException = x;
						}
						if(--index == -1){
							index = length - 1;
						}
					}
					if(lastException != null){
						throw lastException;
					}
					return false;
				}

				public final int size() {
					return count;
				}

				public final void clear() {
					ClosedHashMap.this.clear();
				}
			};
		}
		return entrySet;
	}
	
	/**
	 * Walks slots upward from an empty slot, using the arrays captured at construction; any
	 * modCount change made outside this iterator makes next() throw.
	 */
	private class ClosedHashIterator<K, V, I> implements Iterator<I> {
		private final int	type;
		private final int	hashCodes[];
		private final Object	keyTable[];
		private final Object	valueTable[];
		/**
		 * Index of an empty slot; iteration ends when it comes back round to this slot.
		 */
		private final int	start;
		/**
		 * Next occupied slot to return, or start once the iteration is exhausted.
		 */
		private int			index;
		private int			lastReturned	= -1;
		private int			expectedModCount= modCount;

		ClosedHashIterator(final int type) {
			this.type = type;
			final int[] hashCodes= this.hashCodes = ClosedHashMap.this.hashCodes;
			// the first empty slot serves as the start/end marker of the iteration
			int index = -1;
			// Finds the first empty slot; at least one exists because the table grows before it
			// fills.
			while(hashCodes[++index] != 0){}
			keyTable	= ClosedHashMap.this.keyTable;
			valueTable	= ClosedHashMap.this.valueTable;
			
			final int start = index;
			final int length = keyTable.length;
			// Advances to the first occupied slot after start, wrapping round. On an empty map it
			// returns to start, so hasNext is false at once.
			while(true){
				if(++index == length)
					index = 0;
				if(index == start)
					break;
				if(hashCodes[index] != 0)
					break;
			}
			this.start = start;
			this.index = index;
		}

		public final boolean hasNext() {
			return index != start;
		}

		public final I next() {
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			final int index = this.index;
			final int start = this.start;
			if (index == start)
				throw new NoSuchElementException();

			final int[] hashCodes= this.hashCodes;
			final int length = hashCodes.length;
			
			// Looks ahead for the following occupied slot before returning, so hasNext needs no
			// scanning.
			int next = index;
			while(true){
				if(++next == length)
					next = 0;
				if(next == start)
					break;
				if(hashCodes[next] != 0)
					break;
			}
			this.lastReturned	= index;
			this.index			= next;
			
			Object value;
			switch(type){
				case VALUES:
					value = valueTable[index];
					break;
				case ENTRIES:
					// The entry reads the map's current tables by slot index, so a later removal
					// or rehash can change what it shows.
					value = new Entry<K, V>(index);
					break;
				case KEYS:
				default:
					value = keyTable[index];
					break;
			}
			
			return (I)value;
		}
		
		/**
		 * remove(int) increments modCount exactly once, so expectedModCount is bumped to match.
		 * Its backward shift only moves entries from slots between start and lastReturned, which
		 * were already visited, and start stays empty, so no entry is skipped or returned twice.
		 */
		public final void remove(){
			if (lastReturned < 0)
				throw new IllegalStateException();
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			
			ClosedHashMap.this.remove(lastReturned);
			expectedModCount++;
			this.lastReturned = -1;
		}
	}

	/**
	 * Probes like get, but with a hash supplied by the caller; equals passes a stored hash.
	 * Returns the slot index, or -1 when an empty slot is reached first. An equals() exception is
	 * rethrown only if no match is found.
	 */
	protected final int lookupInternal(final int hash, final K key) {
		RuntimeException lastException = null;
		final Object[] keyTable = this.keyTable;
		final int[] hashCodes	= this.hashCodes;
		int length				= hashCodes.length;
		
		for(int index = (hash & 0x7fffffff) % length; ; ){
			int sourceHash = hashCodes[index];
			if(sourceHash == 0){
				break;
			}
			try{
				if(((hash==0 ? 1 : hash) == sourceHash) && (key.equals(keyTable[index]))){
					return index;
				}
			}catch(RuntimeException x){
				lastException = x;
			}
			if(--index == -1){
				index = length - 1;
			}
		}
		if(lastException != null){
			throw lastException;
		}
		return -1;
	}

	/**
	 * Deletes by backward shifting instead of leaving a marker. From the hole it scans downward.
	 * For each occupied slot, if the hole lies on that entry's probe path before the entry, the
	 * entry moves into the hole and its old slot becomes the new hole. The first empty slot ends
	 * the chain, and the last hole is cleared.
	 */
	protected V remove(final int handle){
		final int[] hashCodes	= this.hashCodes;
		int length					= hashCodes.length;
		final Object[] keyTable		= this.keyTable;
		final Object[] valueTable	= this.valueTable;
		
		V value = (V) valueTable[handle];
		// shift later entries of the probe chain back into the freed slot
		for(int index = handle, target = handle;;){
			if(target == 0)
				target = length;
			--target;
			int hash = hashCodes[target];
			if(hash == 0){
				modCount++;
				hashCodes[index] = 0;
				// (*)
				keyTable[index] = null;
				valueTable[index] = null;
				// (*) without these lines, we would be keeping object references alive
				// for the GC, which is very bad when we're circumstantially the only
				// things keeping them alive
				count--;
				return value;
			}
			int home = (hash & 0x7fffffff) % length;
			// ideal is the downward probe distance from the entry's home slot to the hole, and
			// dist is the distance to where the entry sits. Example with 7 slots: hole 5, entry at
			// 4 with home 5 gives ideal 0 and dist 1, so it moves to 5. An entry at 3 with home 3
			// then gives ideal 6 and dist 0, so it stays.
			int ideal = (home - index + length) % length;
			int dist = (home - target + length) % length;
			if(ideal<dist){
				hashCodes[index] = hash;
				keyTable[index] = keyTable[target];
				valueTable[index] = valueTable[target];
				index = target;
			}
		}
	}

	/**
	 * A view of one slot by index, not a copy: getKey, getValue and setValue read and write the
	 * map's current tables, and setValue leaves modCount unchanged.
	 */
	private class Entry<K,V> implements Map.Entry<K, V> {
		int	index;

		Entry(final int index) {
			this.index = index;
		}

		public final K getKey(){
			return (K)keyTable[index];
		}

		public final V getValue(){
			return (V)valueTable[index];
		}

		public final V setValue(V value){
			V oldValue = (V)valueTable[index];
			valueTable[index] = value;
			return oldValue;
		}

		public final boolean equals(final Object o){
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry e = (Map.Entry) o;
			if(!getKey().equals(e.getKey()))
				return false;
			Object v1 = getValue();
			return (v1==null) ? e.getValue()==null : v1.equals(e.getValue());
		}

		public final int hashCode() {
			// Uses the key's own hashCode, as in the map's hashCode.
			int keyhash = getKey().hashCode();
			Object v1 = getValue();
			return (v1 == null) ? keyhash : (keyhash ^ v1.hashCode());
		}

		public final String toString() {
			return getKey().toString() + "=" + String.valueOf(getValue());
		}
	}

	/**
	 * Writes the table length, the entry count and then each key and value
	 */
	private final void writeObject(final java.io.ObjectOutputStream s) throws IOException {
		// Writes threshold and loadFactor, the only non-transient fields.
		s.defaultWriteObject();
		
		final int[] hashCodes	= this.hashCodes;
		final int length			= hashCodes.length;
		final Object[] keyTable	= this.keyTable;
		final Object[] valueTable	= this.valueTable;
		
		// The table length is written so readObject can rebuild at the same capacity. Then count
		// key-value pairs follow, from the highest slot downward.
		s.writeInt(length);
		s.writeInt(count);
		for(int index=length;index-- > 0;){
			if(hashCodes[index] != 0){
				s.writeObject(keyTable[index]);
				s.writeObject(valueTable[index]);
			}
		}
	}
	
	/**
	 * Rebuilds tables of the saved length and reinserts count pairs, recomputing each slot from
	 * the key's hashCode in this JVM, because stored hashes are not written. Keys are not compared
	 * with each other, since writeObject emits each stored key once. threshold and loadFactor come
	 * from defaultReadObject.
	 */
	private final void readObject(final java.io.ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		
		int length = s.readInt();
		final int[]		hashCodes	= this.hashCodes = new int[length];
		final Object[] 	keyTable	= this.keyTable = new Object[length];
		final Object[] 	valueTable	= this.valueTable = new Object[length];
		
		for(int counter = count = s.readInt(); counter-- > 0; ){
			Object key = s.readObject();
			int hash = key.hashCode();
			if(hash == 0)
				hash = 1;
			int index = (hash & 0x7fffffff) % length;
			// Takes the first free slot on the downward probe path, as put would for a new key.
			while(hashCodes[index] != 0){
				if(--index == -1)
					index = length - 1;
			}
			hashCodes[index] = hash;
			keyTable[index] = key;
			valueTable[index] = s.readObject();
		}
	}

	/**
	 * <p>Returns the current capacity of this hashmap</p>
	 * @return	int
	 */	
	public final int capacity(){
		// Counts all slots, occupied or not.
		return keyTable.length;
	}

	/**
	 * <p>Returns the load factor of this hashmap</p>
	 * @return	float
	 */	
	public final float loadFactor(){
		return loadFactor;
	}

}
