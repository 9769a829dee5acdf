package org.apache.mina.common.support;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A small map whose keys are compared by identity and held weakly, so an entry goes away
 * with its key. Used to hang extra objects on buffers and configs whose own equals()
 * compares contents.
 */
public class WeakIdentityMap<K, V>
{
	private Map<Key<K>, V> map = new HashMap<Key<K>, V>();
	private ReferenceQueue<K> queue = new ReferenceQueue<K>();

	private static class Key<K> extends WeakReference<K>
	{
		private int hash = 0;

		Key(K key, ReferenceQueue<K> queue)
		{
			super(key, queue);
			// The hash is kept because get() returns null once the key is collected, and the entry
			// must still be found to remove it.
			this.hash = System.identityHashCode(key);
		}

		public int hashCode()
		{
			return hash;
		}

		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			if (!(obj instanceof Key))
				return false;
			Object key = get();
			// A cleared key equals only itself. This is how expunge removes exactly the enqueued
			// key.
			return key != null && key == ((Key<?>)obj).get();
		}
	}

	public synchronized V get(K key)
	{
		if (key == null)
			return null;
		expunge();
		// Lookup keys get no queue, so they are never enqueued and expunged.
		return map.get(new Key<K>(key, null));
	}

	public synchronized void put(K key, V value)
	{
		expunge();
		// A null value removes the entry instead of storing it.
		if (value == null)
			map.remove(new Key<K>(key, null));
		else
			map.put(new Key<K>(key, queue), value);
	}

	public synchronized int size()
	{
		expunge();
		return map.size();
	}

	@SuppressWarnings("unchecked")
	private void expunge()
	{
		Key<K> key = null;
		while ((key = (Key<K>)queue.poll()) != null)
			map.remove(key);
	}
}
