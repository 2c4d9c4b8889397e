package com.dalvivik.installer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class SwlLogFormatter extends Formatter
{
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	String newline = System.getProperty("line.separator");
	boolean logMethodNames = false;
	
    /**
     * Construct the SwlLogFormatter
     * @param logLevel Threshold at or below FINER which method names will be logged.
     */
    private SwlLogFormatter(Level logLevel)
    {
    	// FINER and every lower level, such as FINEST or ALL, add method names.
    	if(logLevel.intValue() <= Level.FINER.intValue())
    		logMethodNames = true;
    }
    
	/**
	 * Initialize logging at the given log level.
	 * @param logLevelStr Must be the name of a Log Level.
	 * If null, application default log level will be used
	 */
    public static void initLogging(String logLevelStr)
    {
		System.out.println("level = " + logLevelStr);

    	// remove default logging
    	LogManager.getLogManager().reset();
    	// get the root logger (with default logging removed)
    	Logger log = Logger.getLogger(""); 
	
		// convert level string to Level object
        Level logLevel = Level.INFO;
		if(logLevelStr != null)
        	logLevel = Level.parse(logLevelStr.toUpperCase());
		
    	System.out.println("logLevel = " + logLevel);
		
		Handler[] handlers = log.getHandlers();
        for(int i=0; i<handlers.length; i++)
			log.removeHandler(handlers[i]);

    	Formatter formatter = new SwlLogFormatter(logLevel);
        Handler handler = new ConsoleHandler();
        handler.setLevel(logLevel);
        handler.setFormatter(formatter);
        
        // Set up our handler at the "com.dalvivik" level
        Logger swlLog = Logger.getLogger("com.dalvivik");
        // After reset, the root logger has no handlers, so only loggers under "com.dalvivik"
        // produce console output. Both levels are set because the handler filters records on its
        // own as well.
        swlLog.setLevel(logLevel);
        swlLog.addHandler(handler);

        return;
    }

	/**
     * Method to implement Formatter's abstract format method.
     * @param record The record that must be formatted
     * @return String A formatted instance of record
     */
    @Override
	public String format(LogRecord record)
	{
        StringBuffer message = new StringBuffer();

        // Log the common first bits
        message.append(sdf.format(new Date(record.getMillis())));
        message.append(' ');
        message.append('[');
        message.append(Thread.currentThread().getName());
        message.append("] ");
        message.append(record.getLevel().getName());
        message.append(' ');
        message.append(record.getLoggerName());
        
        // Include actual method name, perhaps.
        if(logMethodNames)
	        message.append('.').append(record.getSourceMethodName());
        
        message.append(" - ");

        // getMessage returns the raw text, so "{0}" style parameters are printed unsubstituted.
        message.append(record.getMessage()).append(newline);

        // Append the throwable chain with stack traces, if any.
        if(record.getThrown() == null)
        {
           return message.toString();
        } 
        else 
        {
        	boolean first = true;
        	// Walks the cause chain. Each cause after the first is headed "Caused by:" and printed
        	// with its full stack trace.
        	for(Throwable t = record.getThrown(); t != null; t = t.getCause())
        	{
        		// Prologue
        		if(!first)
        			message.append("Caused by:").append(newline);
                
        		// Headline
                message.append(t.toString()).append(newline);

                // Stack trace
                StackTraceElement[] stacks = t.getStackTrace();
                for(int i = 0; i < stacks.length; i++)
                   message.append("  ").append(stacks[i]).append(newline);
                
                // Move on to the next throwable, if any
                first = false;
        	}
            return message.toString();
        }
    }
}
