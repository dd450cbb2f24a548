/*
 * A map whose entries expire a fixed number of milliseconds after they were last put or read. Each
 * expired pair goes to the overridable onTrigger before it is removed. Each put, putAll and
 * non-null get schedules a per-key task on a Sequencer, replacing that key's earlier task; remove
 * and clear cancel tasks. Tasks run on the Sequencer's thread.
 */
package com.nortetix.misc.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TimedMap<K, V> implements Map<K, V>
{
    private final Map<K, V>                                       delegate;
    private final int                                            triggerTime;

    private final Sequencer                                      sequencer    = new Sequencer();

    public TimedMap(int sizeLimit, int timeoutMilliseconds)
    {
        this.triggerTime = timeoutMilliseconds;
        // Access-ordered with load factor 1.0, so the eldest entry is the least recently read or
        // written key. Once size passes sizeLimit, the eldest goes through _onTrigger, which
        // removes it itself, so false is returned. Example: with limit 2, putting a, b, c evicts
        // a, and a's pending task later finds no key and does nothing.
        this.delegate = new LinkedHashMap<K, V>(sizeLimit, 1.0f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
            {
                if(size() > sizeLimit)
                {
                    _onTrigger(eldest.getKey(), eldest.getValue());
                    return false;
                }

                return false;
            }
        };
    }

    public TimedMap(Map<K, V> delegate, int timeoutMilliseconds)
    {
        this.triggerTime = timeoutMilliseconds;
        this.delegate = delegate;
    }

    @Override
    public V get(Object key)
    {
        V v = delegate.get(key);
        // A missing key or null value leaves the current expiry unchanged.
        if(v == null) return null;

        // The task captures the value read now; a later put reschedules the key with the newer
        // value.
        sequencer.appendNew(key, System.currentTimeMillis() + triggerTime, () -> _onTrigger((K)key, v));
        return v;
    }

    @Override
    public V put(final K key, final V value)
    {
        sequencer.appendNew(key, System.currentTimeMillis() + triggerTime, new Runnable()
        {
            @Override
            public void run()
            {
                _onTrigger(key, value);
            }
        });

        return delegate.put(key, value);
    }

    private void _onTrigger(K key, V value)
    {
        // The key may already be gone through removal, clear or size eviction, in which case a
        // stale task does nothing.
        if(delegate.containsKey(key))
        {
            onTrigger(key, value);
            delegate.remove(key);
        }
    }

    /**
     * Called before the entry is removed; does nothing by default.
     */
    protected void onTrigger(K key, V value){}

    @Override
    public V remove(Object key)
    {
        sequencer.remove(key);
        return delegate.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m)
    {
        for(final Entry<? extends K, ? extends V> entry : m.entrySet())
        {
            sequencer.appendNew(entry.getKey(), System.currentTimeMillis() + triggerTime, new Runnable()
            {
                @Override
                public void run()
                {
                    _onTrigger(entry.getKey(), entry.getValue());
                }
            });
        }

        delegate.putAll(m);
    }

    @Override
    public void clear()
    {
        sequencer.clear();
        delegate.clear();
    }

    @Override
    public int size()
    {
        return delegate.size();
    }

    @Override
    public boolean isEmpty()
    {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return delegate.containsKey(key);

    }

    @Override
    public boolean containsValue(Object value)
    {
        return delegate.containsValue(value);
    }

    @Override
    public Set<K> keySet()
    {
        return delegate.keySet();
    }

    @Override
    public Collection<V> values()
    {
        return delegate.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        return delegate.entrySet();
    }
}
