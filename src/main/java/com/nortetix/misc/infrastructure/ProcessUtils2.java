/*
 * Returns the operating-system process id parsed from the runtime MXBean name, for example 12345
 * from "12345@host"; a name without '@' is parsed whole.
 */
package com.nortetix.misc.infrastructure;

import java.lang.management.ManagementFactory;

public class ProcessUtils2 {

    public static int getCurrentProcessId(){
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        //process name is generally in the form
        //[os pid]@[hostname]
        int mark1 = processName.indexOf ('@');
        if (mark1 != -1){
            processName = processName.substring(0, mark1);
        }
        return Integer.parseInt(processName);
    }
}
