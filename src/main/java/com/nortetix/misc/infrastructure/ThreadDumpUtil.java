/*
 * Builds a plain-text dump of every live thread from the thread MXBean. It starts with a header
 * telling whether contention monitoring is supported and enabled. Then, for each thread, it gives
 * the id, state and name, the wait and block times when available, the lock the thread is blocked
 * on, and the stack frames indented by four spaces.
 */
package com.nortetix.misc.infrastructure;

import com.nortetix.shared.StringUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.NumberFormat;

public class ThreadDumpUtil {

    public static String dumpThreadStackTrace() {
        ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
        // Both flags are false, so no locked-monitor or synchronizer details are gathered.
        ThreadInfo[] threadInfos = threadMX.dumpAllThreads(false, false);


        NumberFormat numberFormat = NumberFormat.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("isThreadContentionMonitoringSupported: " + threadMX.isThreadContentionMonitoringSupported() + " / isThreadContentionMonitoringEnabled: " + threadMX.isThreadContentionMonitoringEnabled() +"\n");

        String delim = "";
        for (ThreadInfo info : threadInfos) {
            sb.append (delim);
            sb.append("ID: ").append(info.getThreadId()).append(" / state: ").append(info.getThreadState().name()).append(" / name: ").append(info.getThreadName()).append(StringUtils.CR);

            // Waited and blocked times are only meaningful while contention monitoring is enabled,
            // so they are printed only then.
            if (threadMX.isThreadContentionMonitoringSupported() && threadMX.isThreadContentionMonitoringEnabled()) {
                sb.append("Milliseconds spent waiting: " + numberFormat.format(info.getWaitedTime()) + " / blocked: " + numberFormat.format(info.getBlockedTime())).append(StringUtils.CR);
            }
            if (info.getThreadState() == Thread.State.BLOCKED) {
                sb.append("Currently waiting for lock " + info.getLockName() + " owned by " + info.getLockOwnerName() + " / thread ID " + info.getLockOwnerId() + "\n");
            }
            for (StackTraceElement traceElement : info.getStackTrace()) {
                sb.append("    " + traceElement.toString() + StringUtils.CR);
            }
            // delim stays empty for the first thread, so StringUtils.CR is added only between
            // thread blocks.
            delim = StringUtils.CR;
        }

        return sb.toString();
    }
}
