package com.pelrero.channeliconprovider;

import android.os.Debug;

import java.text.DecimalFormat;

/**
 * The Log class is a stand alone class containing functionality for logging routines, e g i, d and w.
 */
public class Log 
{
	// Minimum level to log, messages below this level are dropped
	static int LOG_LEVEL = android.util.Log.ERROR;

	/**
	 * Check if Log Level fits message severity 
	 * @param level
	 * @return
	 */
	public static boolean isLoggable(int level) 
	{
		// This means level >= LOG_LEVEL. With ERROR (6), WARN (5) gives 6 > 6, which is false, so
		// only ERROR and ASSERT pass. The d() calls used by the service are dropped at this level.
		return ((level + 1) > LOG_LEVEL);
	}

	/** Test if debug is on
	* @return true if on */
	public static boolean debugOn()
	{
		// This is false at the default ERROR level.
		return isLoggable(android.util.Log.DEBUG);
	}
	
	/** 
	 * Info
	 * @param source
	 * @param string
	 */
	public static void i(String source, String string) 
	{
		if (isLoggable(android.util.Log.INFO)) 
		{
			android.util.Log.i(source, string);
		}
	}
	
	/** 
	 * Error
	 * @param source
	 * @param string
	 */	
	public static void e(String source, String string) 
	{
		if(isLoggable(android.util.Log.ERROR)) 
		{
			android.util.Log.e(source, string);
		}
	}

	/** Debug
	 * 
	 * @param source
	 * @param string
	 */
	public static void d(String source, String string) 
	{
		if (isLoggable(android.util.Log.DEBUG)) 
		{
			android.util.Log.d(source, string);
		}
	}

	/** 
	 * Verbose
	 * @param source
	 * @param string
	 */	
	public static void v(String source, String string) 
	{
		if (isLoggable(android.util.Log.VERBOSE)) 
		{
			android.util.Log.v(source, string);
		}
	}

	/** 
	 * Warning
	 * @param source
	 * @param string
	 */	
	public static void w(String source, String string) 
	{
		if (isLoggable(android.util.Log.WARN)) 
		{
			android.util.Log.w(source, string);
		}
	}

	/** 
	 * Warning
	 * @param source
	 * @param string
	 * @param e
	 */	
	public static void w(String source, String string, Exception e) 
	{
		if (isLoggable(android.util.Log.WARN)) 
		{
			android.util.Log.w(source, string, e);
		}
	}

	/** 
	 * Error
	 * @param source
	 * @param string
	 * @param e
	 */	
	public static void e(String source, String string, Exception e) 
	{
		if (isLoggable(android.util.Log.ERROR)) 
		{
			android.util.Log.e(source, string, e);
		}
	}

	/**
	 * 1024 * 1024 = 1,048,576. For example, 3,145,728 bytes prints as "3.00". These lines go
	 * through d(), so they appear only when LOG_LEVEL is DEBUG or lower.
	 */
	private static final long megabyte = 1024 * 1024;
	public static void logHeap() {
	    Double allocated = new Double(Debug.getNativeHeapAllocatedSize());
	    Double available = new Double(Debug.getNativeHeapSize());
	    Double free = new Double(Debug.getNativeHeapFreeSize());
	    DecimalFormat df = new DecimalFormat();
	    df.setMaximumFractionDigits(3);
	    df.setMinimumFractionDigits(2);

	    d("com.pelrero.iptv","=================================");
	    d("com.pelrero.iptv","getNativeHeapAllocatedSize " + df.format((allocated / megabyte)) );
	    d("com.pelrero.iptv","getNativeHeapSize " + df.format((available / megabyte)) );
	    d("com.pelrero.iptv","getNativeHeapFreeSize " + df.format((free / megabyte)) );
	}
}
