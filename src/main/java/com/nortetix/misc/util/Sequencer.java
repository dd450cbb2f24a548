/*
 * Runs each keyed Runnable once, at or after its due time in milliseconds, on one worker thread
 * that is started on demand. The public methods edit a LinkedHashMap of keys to TaskEntry under
 * the Sequencer monitor, then call triggersChanged, which either starts the worker or wakes it.
 * The worker only checks the first entry in insertion order and waits for its delay. Because
 * appendNew moves a key to the end, a task waits behind every entry inserted before it. Tasks run
 * while the worker holds the monitor, so callers block until a task returns.
 */
package com.nortetix.misc.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Sequencer
{
    private static final Logger                         log         = Logger.getLogger(Sequencer.class.getName());

    /**
     * Its iteration order is insertion order, and the worker serves entries in that order.
     */
    private       LinkedHashMap<Object, TaskEntry>      triggers    = new LinkedHashMap<>();
    /**
     * Null or a dead thread means no worker is running; the worker resets this to null itself once
     * the map is empty.
     */
    private       Thread                                triggerThread = null;


    public synchronized void appendNew(Object key, long date, Runnable task)
    {
        TaskEntry entry = new TaskEntry(date, task);
        // Removing first makes the re-put a new insertion: a rescheduled key moves to the end, and
        // put returns null, so didAdd is true.
        triggers.remove(key);

        boolean didAdd = triggers.put(key, entry) == null;
        triggersChanged(didAdd);
    }

    public synchronized void appendExisting(Object key, long date)
    {
        synchronized(this)
        {
            // The old task is kept and only its due time is replaced. An unknown key throws
            // instead of scheduling nothing.
            TaskEntry entry = triggers.remove(key);
            if (entry == null)
                throw new IllegalArgumentException("No task exists for key " + key);

            boolean didAdd = triggers.put(key, new TaskEntry(date, entry.task)) == null;
            triggersChanged(didAdd);
        }
    }

    public synchronized void remove(Object key)
    {
        triggers.remove(key);
        triggersChanged(false);
    }

    public synchronized void clear()
    {
        triggers.clear();
        triggersChanged(false);
    }

    private synchronized void triggersChanged(boolean didAdd)
    {
        // A fresh worker is started only on an add with no live worker. Otherwise notifyAll wakes
        // a waiting worker so it rechecks the head entry, for example after remove or clear.
        if(didAdd && (triggerThread == null || !triggerThread.isAlive()))
        {
            // Make a new trigger thread
            triggerThread = new Thread("Nortetix Sequencer thread")
            {
                @Override
                public void run()
                {
                    try
                    {
                        synchronized(Sequencer.this)
                        {
                            while (triggers.size() != 0)
                            {
                                Map.Entry<Object, TaskEntry>    next     = triggers.entrySet().iterator().next();
                                TaskEntry                       nextTask = next.getValue();
                                long                            delay    = nextTask.date - System.currentTimeMillis();

                                if (delay <= 0)
                                {
                                    // The entry is removed before running, so a task that re-adds
                                    // its own key gets a new schedule, and a failing task is not
                                    // retried.
                                    triggers.remove(next.getKey());
                                    try
                                    {
                                        nextTask.task.run();
                                    }
                                    catch(RuntimeException e)
                                    {
                                        log.log(Level.WARNING, "Task " + next.getKey() + " failed", e);
                                    }
                                } else
                                    Sequencer.this.wait(delay);
                            }
                            // Ending: a task added from now on needs a new thread
                            triggerThread = null;
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // This restores the interrupt flag. triggerThread stays set but is no
                        // longer alive, so the next add starts a new worker.
                        Thread.currentThread().interrupt();
                        log.info(getName() + " was interrupted; exiting loop");
                    }
                }
            };
            triggerThread.start();
        }
        else
            notifyAll();
    }

    private static class TaskEntry implements Comparable<TaskEntry>
    {
        final long date;
        final Runnable task;

        private TaskEntry(long date, Runnable task)
        {
            this.date = date;
            this.task = task;
        }

        @Override
        public int compareTo(TaskEntry o)
        {
            return Long.compare(date, o.date);
        }
    }
}
