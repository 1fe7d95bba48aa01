/*
 * Keeps a bounded list of key-value entries in a Vector, most recently used at the front. get
 * searches linearly with equals and moves a hit to index 0; put inserts at the front and, when
 * full, first drops the entry at the back. Both lock the cache instance. Keys are not
 * deduplicated: putting an existing key adds a second entry, and get finds the newer one first.
 */
package cx.hoohol.util;

import java.util.Iterator;
import java.util.Vector;

public class NaiveCache<K, V> {

    private static final String TAG = "NaiveCache";

    class Entry {
        K key;
        V value;

        Entry(K k, V v) {
            key = k;
            value = v;
        }
    }

    private Vector<NaiveCache<K, V>.Entry> mCache;
    private int mMax;

    public NaiveCache(int max) {
        mCache = new Vector<NaiveCache<K, V>.Entry>(max);
        mMax = max;
    }

    // a hit moves the entry to the front
    public V get(K k) {
        V r = null;
        // A null key returns null without searching.
        if (k == null) {
            return r;
        }
        synchronized (this) {
            Iterator<NaiveCache<K, V>.Entry> iterator = mCache.iterator();
            while (iterator.hasNext()) {
                NaiveCache<K, V>.Entry e = iterator.next();
                if (k.equals(e.key)) {
                    mCache.remove(e);
                    mCache.add(0, e);
                    r = e.value;
                    // The removal has changed the Vector, so iterating further would fail;
                    // breaking at once avoids that.
                    break;
                }
            }
        }
        return r;
    }

    public V put(K k, V v) {
        synchronized (this) {
            if (mCache.size() >= mMax) {
                // Drops the last, least recently used entry, e.g. with max 3, [c, b, a] plus d
                // gives [d, c, b]; a max of 0 or less makes this index negative and the call
                // throws.
                mCache.remove(mMax - 1);
            }
            mCache.add(0, new Entry(k, v));
            return v;
        }
    }
}
