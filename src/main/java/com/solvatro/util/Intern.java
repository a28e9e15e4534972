/*
 * Keeps one shared copy of each distinct value, looked up by its internHashCode and internEquals,
 * and holds those copies only through weak or soft references so that they can still be garbage
 * collected. The values live in an open-addressed table that probes downward, with a parallel
 * array of hash codes. When a copy is collected, its entry object is queued on refQueue. Entries
 * are taken off that queue by intern() once the table reaches its threshold, and also by one
 * background InternCleanup task that is shared by every live Intern in the static interns set.
 */
package com.solvatro.util;

import com.solvatro.lang.WorkerThreadPool;

import lombok.SneakyThrows;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Interning of values using weak or soft references. The threshold is 0.75 and
 * the table size defaults to 1 and expands by four times for table sizes up to 32
 * and by two times after that.
 * 
 * @param <E>
 *            element type being interned
 */
public final class Intern<E extends Internable<E>> {
  /**
   * getHash returns the hash that was captured when the entry was inserted, so the slot can still
   * be found after the referent has been cleared.
   */
  interface Entry<E> {
    E get();

    int getHash();
  }

  /**
   * Receives a WeakEntry or SoftEntry once its referent is cleared; both intern() and the cleanup
   * thread drain it.
   */
  private final ReferenceQueue<E> refQueue = new ReferenceQueue<E>();

  /**
   * table and hashCodes run in parallel: hashCodes[i] holds the hash of table[i] and means something
   * only where table[i] is non-null.
   */
  private Entry[] table;
  private int[] hashCodes;
  /** Number of entries in the table */
  private int count;
  /** Size that triggers a rebuild */
  private int threshold;

  /**
   * Need to shut down the clean-up thread if all interns are in-active. The set holds them weakly,
   * so an Intern its owner drops can be collected and finalized.
   */
  private static final Set<Intern> interns =
      Collections.newSetFromMap(new WeakHashMap<Intern, Boolean>());
  /**
   * Simple test as to whether a clean-up thread is running, considering there
   * should only be one instance in any VM.
   */
  private static Thread cleaner;

  /**
   * Passed to ReferenceQueue.remove, which waits up to this many milliseconds per poll before the
   * cleaner moves on to the next Intern.
   */
  private static final int CLEANUP_TIMEOUT = 5;

  public Intern() {
    this(1);
  }

  /**
   * internCount must be at least 1, since slots are chosen modulo the table length.
   */
  public Intern(final int internCount) {
    super();

    this.table = new Intern.Entry[internCount];
    this.hashCodes = new int[internCount];
    this.threshold = internCount * 3 / 4;

    synchronized (interns) {
      // add returns false for an Intern that is already present, and only the first member of an
      // empty set schedules the cleaner.
      boolean schedule = interns.add(this);
      if (schedule) {
        schedule = (interns.size() == 1);
      }
      if (schedule) {
        // First live intern starts the shared clean-up task
        WorkerThreadPool.LONG_BACKGROUND_TASKS.schedule(
            new InternCleanup(), "InternCln");
      }
    }
  }

  /**
   * When the last Intern leaves the set, the running cleaner is interrupted so that its wait in
   * remove() throws and its loop ends.
   */
  @Override
  protected void finalize() {
    synchronized (interns) {
      interns.remove(this);
      Thread running = cleaner;
      if (null != running) {
        if (interns.size() == 0) {
          // No interns left, so stop the cleaner thread
          running.interrupt();
          cleaner = null;
        }
      }
    }
  }

  /**
   * Intern and/or get an interned copy of a value using weak reference.
   * 
   * @see #intern(Internable, boolean)
   * @param val
   *            the value
   * @return the interned copy of val
   */
  public E internWeak(final E val) {
    return intern(val, false);
  }

  /**
   * Intern and/or get an interned copy of a value using soft reference.
   * 
   * @see #intern(Internable, boolean)
   * @param val
   *            the value
   * @return the interned copy of val
   */
  public E internSoft(final E val) {
    return intern(val, true);
  }

  /**
   * Intern and/or get an interned copy of a value.
   * <p>
   * If an equal value (by {@link Internable#internEquals}) has previously been
   * interned and not garbage collected, that interned copy is returned.
   * Otherwise a clone of 'val' is added and returned. The interned copy will be
   * garbage collected when all references to it are gone.
   * <p>
   * The table is maintained with 0.75 as the threshold; when it is reached,
   * collected entries are removed and the table is expanded if still needed.
   * 
   * @param val
   *            the value
   * @param soft
   *            <code>true</code> to use soft references for values
   * @return the interned copy of val
   */
  @SneakyThrows
  public synchronized E intern(final E val, final boolean soft) {
    final Entry[] tab = table;
    final int length = tab.length;

    // Check if 'val' has already been interned
    final int hash = val.internHashCode();
    // Masking the sign bit keeps the index non-negative: for example, hash -5 becomes 2147483643,
    // which gives slot 2147483643 % 7 = 2 in a 7-slot table.
    int index = (hash & 0x7FFFFFFF) % length;
    Entry entry;
    // The loop ends because the table always keeps an empty slot: count is rehashed before it can
    // reach the table length.
    while (null != (entry = tab[index])) {
      if (hashCodes[index] == hash) {
        E interned = (E) entry.get();
        if (null == interned) {
          remove(index);
          // The slot may now hold a moved entry, so examine it again
          continue;
        } else {
          if (val.internEquals(interned)) {
            return interned;
          }
        }
      }
      if (0 == index--) {
        index = length - 1;
      }
    }
    // Not found.
    // index is now the index into which to add the entry
    hashCodes[index] = hash;
    // The caller's object is never stored; a clone is stored and returned instead. @SneakyThrows
    // lets a checked exception from clone propagate without a throws clause.
    E newVal = (E) val.clone();
    tab[index] = soft ? new SoftEntry(newVal, refQueue, hash)
        : new WeakEntry(newVal, refQueue, hash);
    // Collected entries are purged first, and the table grows only if it is still at the
    // threshold. From the default size 1 (threshold 0), the first insert grows the table to 7
    // slots, then to 31, 127 and 255.
    if (++count >= threshold) {
      Reference cleared;
      while (null != (cleared = refQueue.poll())) {
        remove((Entry) cleared);
      }
      if (count >= threshold) {
        rehash();
      }
    }
    return newVal;
  }

  private void rehash() {
    final Entry[] oldTable = table;
    final int[] oldHashCodes = hashCodes;

    int oldLength = oldTable.length;

    // Force the new size to be odd, so that all hash codes have
    // the same probability to be winners in the mod.
    int newLength = (oldLength < 32) ? (oldLength * 4 + 3) : (oldLength * 2 + 1);
    Entry[] newTable = new Entry[newLength];
    int[] newHashCodes = new int[newLength];
    this.table = newTable;
    this.hashCodes = newHashCodes;
    this.threshold = newLength * 3 / 4;

    // Reinsert entries into the new table
    int oldIndex = oldLength;
    while (0 < oldIndex--) {
      Entry entry = oldTable[oldIndex];
      if (null != entry) {
        int oldHash = oldHashCodes[oldIndex];
        // The slot comes from the stored hash rather than the referent, so cleared entries are
        // copied too and count does not change.
        int newIndex = (oldHash & 0x7FFFFFFF) % newLength;
        while (null != newTable[newIndex]) {
          if (0 == newIndex--) {
            newIndex = newLength - 1;
          }
        }
        newTable[newIndex] = entry;
        newHashCodes[newIndex] = oldHash;
      }
    }
  }

  /**
   * Finds the entry by identity along its probe path. If it was already removed at lookup, the
   * search stops at an empty slot and count is left alone.
   */
  private void remove(Entry toClean) {
    Entry[] tab = table;
    int length = tab.length;
    int hash = toClean.getHash();
    int index = (hash & 0x7FFFFFFF) % length;
    Object entry;
    while (null != (entry = tab[index])) {
      if (entry == toClean) {
        remove(index);
        return;
      }
      if (0 == index--) {
        index = length - 1;
      }
    }
  }

  /*
   * Removes the entry at the given slot and slides succeeding entries of the
   * probe sequence back into the freed slot, so that lookups still find them.
   */
  private void remove(final int index) {
    Entry[] tab = table;
    int[] hashes = hashCodes;
    int len = tab.length;

    int tIndex = index;
    int refIndex = tIndex;
    for (;;) {
      // The scan steps downward with wraparound, the same direction as probing, until it reaches
      // an empty slot.
      if (0 == tIndex) {
        tIndex = len;
      }
      --tIndex;
      Entry t = tab[tIndex];
      if (null == t) {
        break; // found an 'empty'
      }

      int tHash = hashes[tIndex];
      // Compute the home slot of t and how far the freed slot and t
      // are from it along the probe sequence.
      int refOrig = (tHash & 0x7FFFFFFF) % len;
      int refDist = (refOrig - refIndex + len) % len;
      int tDist = (refOrig - tIndex + len) % len;
      // For example, with len 7, freed slot 3, and t at 2 with home 4: refDist is 1 and tDist is
      // 2, so t moves to slot 3. Had t's home been 2, refDist would be 6 and tDist 0, so t stays
      // where it is.
      if (refDist < tDist) {
        // The freed slot lies on t's probe path before t. Move t back and
        // continue from t's old slot.
        tab[refIndex] = t;
        hashes[refIndex] = tHash;
        refIndex = tIndex;
      }
    }
    // Only the slot vacated last is cleared; its stale hash is ignored because the slot is null.
    tab[refIndex] = null;
    --count;
  }

  /**
   * Thread to regularly remove entries whose interned values have been
   * garbage collected (and thus appear in the ref queue).
   */
  private static class InternCleanup implements Runnable {
    @Override
    public void run() {
      Intern[] snapshot;
      // Recorded so that finalize can interrupt this thread.
      cleaner = Thread.currentThread();
      try {
        while (!Thread.interrupted()) {
          // Take a snapshot of the current Intern collection
          synchronized (interns) {
            // The snapshot lets each queue be drained without holding the interns lock. Its
            // length is the count, since size() may still count an Intern collected meanwhile.
            snapshot = interns.toArray(new Intern[0]);
          }
          // With no Intern left there is nothing to clean, so the thread ends
          if (0 == snapshot.length) {
            break;
          }
          for (int i = 0; i < snapshot.length; ++i) {
            // The wait holds the Intern only weakly, so that it does not keep a dropped Intern
            // alive; the snapshot slot is cleared for the same reason.
            WeakReference<Intern> owner = new WeakReference<Intern>(snapshot[i]);
            ReferenceQueue queue = snapshot[i].refQueue;
            snapshot[i] = null;
            Reference toClean = null;
            Intern live;
            while (null != (toClean = queue.remove(CLEANUP_TIMEOUT))
                && null != (live = owner.get())) {
              // Each removal locks that Intern while it edits the table.
              synchronized (live) {
                live.remove((Intern.Entry) toClean);
              }
            }
          }
        }
      } catch (InterruptedException ir) {
        // Exit gracefully.
      } finally {
        cleaner = null;
      }
    }
  } // InternCleanup

  private static class WeakEntry<E extends Internable<E>> extends
      WeakReference<E> implements Entry<E> {
    private final int hash;

    @Override
    public int getHash() {
      return hash;
    }

    WeakEntry(E v, ReferenceQueue queue, int hash) {
      super(v, queue);
      this.hash = hash;
      // Links the value back to the entry that holds it.
      v.setReference(this);
    }
  }

  private static class SoftEntry<E extends Internable<E>> extends
      SoftReference<E> implements Entry<E> {
    private final int hash;

    @Override
    public int getHash() {
      return hash;
    }

    SoftEntry(E v, ReferenceQueue queue, int hash) {
      super(v, queue);
      this.hash = hash;
      // Links the value back to the entry that holds it.
      v.setReference(this);
    }
  }
}
