/*
 * A java.util.logging Formatter that writes each record as a header line with date, time, source
 * class and method, then a line with the level and message, then any stack trace. Its date and
 * time patterns use FastDateFormat instances, which concurrent format calls can share without
 * locking. enableThreadsafeLogging puts it in place of SimpleFormatter on the handlers of the
 * loggers registered at the time of the call; loggers created later keep their own formatters.
 */
package com.nortetix.misc.infrastructure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.commons.lang3.time.FastDateFormat;

public class SimpleFormatterThreadsafe extends Formatter {

	FastDateFormat dateFormat = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM);
	FastDateFormat timeFormat = FastDateFormat.getTimeInstance(FastDateFormat.FULL);
	
	/**
	 * Read inside a privileged action so that the property lookup still works when a security
	 * manager restricts property access.
	 */
	private static final String lineSeparator = AccessController.doPrivileged(new PrivilegedAction<String>() {
	    @Override
	    public String run() {
	        return System.getProperty("line.separator");
	    }
	});
	
	
	public static void enableThreadsafeLogging(){
	    LogManager manager = LogManager.getLogManager();
	    
	    ArrayList<String> loggerNames = Collections.list(manager.getLoggerNames());

	    
	    for (String loggerName : loggerNames){
	        for (Handler handler : manager.getLogger(loggerName).getHandlers()){
	            // A handler shared by several loggers is replaced on its first visit and no longer
	            // matches the instanceof test after that.
	            if (handler.getFormatter() instanceof SimpleFormatter){
	                handler.setFormatter (new SimpleFormatterThreadsafe());
	            }
	        }
	    }
	}
	
	@Override
	public String format(LogRecord record) {
		Date date = new Date(record.getMillis());
		String message = formatMessage(record);
		if (message == null){
			message = "<No message>";
		}
		String stacktrace = null;
		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				stacktrace = sw.toString();
			} catch (Exception e) {
				// ignore
			}
		}

		// Presizes the builder for the message, the trace and about 300 characters of header.
		StringBuilder text = new StringBuilder(message.length() + 300 + (stacktrace == null ? 0 : stacktrace.length()));
		text.append(dateFormat.format(date)).append(" ").append(timeFormat.format(date));

		text.append(" ");
		if (record.getSourceClassName() != null) {
			text.append(record.getSourceClassName());
		} else {
			text.append(record.getLoggerName());
		}
		if (record.getSourceMethodName() != null) {
			text.append(" ");
			text.append(record.getSourceMethodName());
		}
		
		text.append (lineSeparator);
		text.append(record.getLevel().getLocalizedName());
		text.append(": ");
		text.append(message);
		
		message = null;
		text.append(lineSeparator);
		if (stacktrace != null) {
			text.append(stacktrace);
		}
		return text.toString();
	}
}
