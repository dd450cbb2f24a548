/*
 * Records timing samples per named action in a shared static map and derives counts, totals and
 * averages for reporting. Callers add a ready value or time a Callable; both paths reach the
 * synchronized _log of that action's instance, and the static attribute methods read every
 * instance to build text summaries.
 */
package com.nortetix.shared;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Performance utilities for keeping track of the performance of specific actions.
 * Whenever an action is invoked, it should be logged using one of the static methods.
 * The performance info can then be queried.
 */
public class PerformanceInfo implements Serializable {
    /**
     * Shared by all threads and keyed by action name; entries are created on the first sample and
     * never removed here.
     */
    public static final ConcurrentHashMap<String, PerformanceInfo> performanceInfoMap = new ConcurrentHashMap<String, PerformanceInfo>();
    private static final long serialVersionUID = 5601189073215391459L;
    /**
     * Holds the 30 newest samples, with movingSum equal to their total; transient like the sums,
     * so only averages, count and dates are serialized.
     */
    transient ArrayBlockingQueue<Long> bounded = new ArrayBlockingQueue<Long>(30);
    final Date runningSince = new Date();

    Date lastActivity = new Date();
    transient long movingSum = 0;
    transient long overallSum = 0;

    double exponentialMovingAvg = 0;
    long totalCount;
    private transient long previousValue;

    public synchronized double getExponentialMovingAvg() {
        return exponentialMovingAvg;
    }

    public synchronized Date getLastActivity() {
        return lastActivity;
    }

    public synchronized long getTotalCount() {
        return totalCount;
    }

    public synchronized long getOverallSum() {
        return overallSum;
    }

    public synchronized Date getRunningSince() {
        return runningSince;
    }

    public static void addSample(String action, long value) {
        PerformanceInfo performanceInfo = performanceInfoMap.get(action);
        // Get, putIfAbsent, then get again, so threads racing on the first sample share the one
        // instance that won.
        if (performanceInfo == null) {
            performanceInfoMap.putIfAbsent(action, new PerformanceInfo());
            performanceInfo = performanceInfoMap.get(action);
        }
        performanceInfo._log(value);
    }

    public static <E> E addSample(String action, Callable<E> task) {
        // Wall-clock milliseconds; a task that throws records no sample, checked exceptions are
        // wrapped and runtime ones pass through.
        long start = System.currentTimeMillis();
        E call;
        try {
            call = task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        addSample(action, System.currentTimeMillis() - start);
        return call;
    }

    private synchronized void _log(long value) {
        // A full queue rejects the offer, so the oldest sample is dropped and subtracted from
        // movingSum until there is room.
        while (!bounded.offer(value)) {
            Long removed = bounded.poll();
            if (removed != null) {
                movingSum -= removed;
            }
        }
        movingSum += value;
        overallSum += value;
        // The first sample, or any sample while the average is exactly 0, sets it directly.
        // Otherwise the average moves 75% toward the value: from 100 with a sample of 200 it
        // becomes 175.
        if (exponentialMovingAvg == 0) {
            exponentialMovingAvg = value;
        } else {
            double smoothing = .75;
            exponentialMovingAvg += smoothing * (value - exponentialMovingAvg);
            previousValue = value;
        }
        totalCount++;
        lastActivity = new Date();
    }


    @Override
    public String toString() {
        return "PerformanceInfo{" +
                "exponentialMovingAvg=" + exponentialMovingAvg +
                '}';
    }

    public static Map<String, Object> getExtraFixedAttributes() {
        HashMap<String, Object> result = new HashMap<String, Object>(performanceInfoMap.size() + 12);
        for (Map.Entry<String, PerformanceInfo> e : performanceInfoMap.entrySet()) {
            PerformanceInfo value = e.getValue();
            // Locks each instance like its synchronized methods, so the fields form one consistent
            // state. With 4 samples totalling 1000 ms and an average of 300, the entry reads "4:
            // 250ms avg overall, 300ms moving avg".
            synchronized (value) {
                result.put(e.getKey(), String.format("%d: %dms avg overall, %dms moving avg",
                    value.totalCount,
                    Math.round((double) value.overallSum / value.totalCount),
                    Math.round(value.exponentialMovingAvg)));
            }
        }
        return result;
    }

    public static Map<String, Object> getExtraRelativeAttributes() {
        HashMap<String, Object> result = new HashMap<String, Object>(performanceInfoMap.size());
        for (Map.Entry<String, PerformanceInfo> e : performanceInfoMap.entrySet()) {
            PerformanceInfo value = e.getValue();
            // Grouping separators turn an average of 1234.4 into "1,234 ms avg" in an English
            // locale.
            result.put(e.getKey(), String.format("%,d ms avg", Math.round(value.getExponentialMovingAvg())));
        }
        return result;
    }

    public static PerformanceInfo getAction(String action) {
        return performanceInfoMap.get(action);
    }
}
