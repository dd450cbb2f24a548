/*
 * Wraps a collection so that every added element gets a deadline of now plus triggerTime
 * milliseconds, and is passed to the subclass's onTrigger once that deadline passes. Adds and
 * removes go to the delegate and update a LinkedHashMap from element to deadline, holding that
 * map's monitor, then notify it. A daemon thread started by the constructor waits on the same
 * monitor for the first deadline and fires it. Read methods just delegate. onTrigger is only given
 * the element; the element is not taken out of the delegate here.
 */
package com.nortetix.misc.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public abstract class TimedCollection<E> implements Collection<E>
{
    private static final Logger                         log          = Logger.getLogger(TimedCollection.class.getName());

    private final Collection<E>                         delegate;
    /**
     * Every deadline is now plus the same triggerTime, so insertion order matches deadline order,
     * and the thread only needs to look at the first entry. An element holds at most one deadline
     * even when the delegate holds duplicates of it.
     */
    private final LinkedHashMap<E, Long>                triggers    = new LinkedHashMap<>();
    private final long                                  triggerTime;
    private final TimedCollection<E>.TriggerThread      triggerThread;


    public TimedCollection(Collection<E> delegate, long triggerTime)
    {
        this.delegate = delegate;
        this.triggerTime = triggerTime;

        // The thread starts at construction, so onTrigger can be called as soon as the first
        // element is added. As a daemon thread it does not keep the JVM running.
        triggerThread = new TriggerThread();
        triggerThread.setDaemon(true);
        triggerThread.start();
    }

    @Override
    public boolean add(E o)
    {
        boolean result = delegate.add(o);
        long newTrigger = System.currentTimeMillis() + triggerTime;
        synchronized(triggers)
        {
            // Removing before putting moves a re-added element to the end, so adding it again
            // restarts its full timeout instead of keeping its old place.
            triggers.remove(o);
            triggers.put(o, newTrigger);
        }

        triggersChanged();

        return result;
    }

    public abstract void onTrigger(E element);

    @Override
    public boolean remove(Object o)
    {
        boolean result = delegate.remove(o);
        synchronized(triggers)
        {
            // The thread is woken only when a deadline was actually dropped.
            if(triggers.remove(o) != null)
                triggersChanged();
        }

        return result;
    }

    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        boolean result = delegate.addAll(c);
        long newTrigger = System.currentTimeMillis() + triggerTime;
        synchronized(triggers)
        {
            // Old deadlines are cleared first, so each element of c is re-inserted at the end with
            // one shared deadline.
            triggers.keySet().removeAll(c);
            for(E o : c)
                triggers.put(o, newTrigger);
        }

        triggersChanged();

        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean result = delegate.removeAll(c);
        synchronized(triggers)
        {
            for(Object o : c)
                triggers.remove(o);
        }

        triggersChanged();
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        delegate.clear();
        synchronized(triggers)
        {
            triggers.clear();
        }

        triggersChanged();
    }

    private class TriggerThread extends Thread
    {
        public TriggerThread()
        {
            super("TimedCollection trigger thread");
        }

        @Override
        public void run()
        {
            try
            {
                // The loop holds the monitor except while waiting, so onTrigger runs while every
                // writer is blocked.
                synchronized(triggers) {
                    while (!Thread.currentThread().isInterrupted())
                    {
                        Iterator<Map.Entry<E, Long>> it = triggers.entrySet().iterator();
                        if (it.hasNext())
                        {
                            Map.Entry<E, Long> firstEntry = it.next();
                            long firstTrigger = firstEntry.getValue();
                            long timeToWait = firstTrigger - System.currentTimeMillis();
                            // The wait lasts at most until the head deadline, and a notify from
                            // triggersChanged ends it early so the head is rechecked. Example:
                            // head due at 1000 with the clock at 400 waits 600 ms.
                            if (timeToWait > 0)
                                triggers.wait(timeToWait);
                            else
                            {
                                // an element removed through the iterator (or removeIf) still has its trigger
                                if (delegate.contains(firstEntry.getKey()))
                                    onTrigger(firstEntry.getKey());
                                // The entry is dropped after firing, so the next pass sees the
                                // following deadline.
                                triggers.remove(firstEntry.getKey());
                            }
                        } else
                            triggers.wait();
                    }
                }
            }
            catch(InterruptedException e)
            {
                // Restoring the flag ends the while loop. The thread is not restarted, so later
                // deadlines no longer fire.
                Thread.currentThread().interrupt();
                log.info("TimedCollection trigger thread was interrupted; exiting.");
            }
        }
    }

    /**
     * Mutators call this after changing triggers, so a waiting thread recomputes its wait.
     */
    private void triggersChanged()
    {
        synchronized(triggers)
        {
            triggers.notifyAll();
        }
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
    public boolean contains(Object o)
    {
        return delegate.contains(o);
    }

    @Override
    public Iterator<E> iterator()
    {
        return delegate.iterator();
    }

    @Override
    public Object[] toArray()
    {
        return delegate.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return delegate.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return delegate.containsAll(c);
    }
}
