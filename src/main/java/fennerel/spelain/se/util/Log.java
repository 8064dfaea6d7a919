package fennerel.spelain.se.util;

import android.os.Debug;

import java.text.DecimalFormat;

public class Log
{

	static int LOG_LEVEL = android.util.Log.ERROR;

	public static boolean isLoggable(int level)
	{
		// Passes levels at or above LOG_LEVEL: with ERROR, only e() writes; i, d, v and w are
		// silent.
		return level + 1 > LOG_LEVEL;
	}

	/**
	 * Send a {@link android.util.Log#INFO} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param string The message you would like logged.
	 */
	public static void i(String tag, String string)
	{
		if (isLoggable(android.util.Log.INFO))
		{
			android.util.Log.i(tag, string);
		}
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param string The message you would like logged.
	 */
	public static void e(String tag, String string)
	{
		if (isLoggable(android.util.Log.ERROR))
		{
			android.util.Log.e(tag, string);
		}
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param string The message you would like logged.
	 */
	public static void d(String tag, String string)
	{
		if (isLoggable(android.util.Log.DEBUG))
		{
			android.util.Log.d(tag, string);
		}
	}

	/**
	 * Send a {@link android.util.Log#VERBOSE} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param string The message you would like logged.
	 */
	public static void v(String tag, String string)
	{
		if (isLoggable(android.util.Log.VERBOSE))
		{
			android.util.Log.v(tag, string);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#WARN} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param string The message you would like logged.
	 */
	public static void w(String tag, String string)
	{
		if (isLoggable(android.util.Log.WARN))
		{
			android.util.Log.w(tag, string);
		}
	}
	
	
	/**
	 * Send a {@link android.util.Log#WARN} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param string The message you would like logged.
	 *  @param ex An exception to log
	 */
	public static void w(String tag, String string, Exception ex)
	{
		if (isLoggable(android.util.Log.WARN))
		{
			android.util.Log.w(tag, string,ex);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#ERROR} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param string The message you would like logged.
	 *  @param ex An exception to log
	 */
	public static void e(String tag, String string, Exception ex)
	{
		if (isLoggable(android.util.Log.ERROR))
		{
			android.util.Log.e(tag, string,ex);
		}
	}
	
	/**
	 * Holds 1024 * 1024, so the heap figures below are printed in megabytes; e.g. 3145728 bytes
	 * prints as 3.00.
	 */
	private static final long megabyte = 1048576;

	public static void logHeap() { 
	    Double allocated = (double) (Debug.getNativeHeapAllocatedSize());
	    Double available = (double) (Debug.getNativeHeapSize());
	    Double free = (double) (Debug.getNativeHeapFreeSize());
	    // Two to three fraction digits.
	    DecimalFormat df = new DecimalFormat(); 
	    df.setMaximumFractionDigits(3); 
	    df.setMinimumFractionDigits(2); 
	    
	    // Sent through d(), so nothing appears unless LOG_LEVEL is lowered to DEBUG or below.
	    d("com.pelrero.iptv", "=================================");
	    d("com.pelrero.iptv", "getNativeHeapAllocatedSize " + df.format(allocated / megabyte));
	    d("com.pelrero.iptv","getNativeHeapSize " + df.format(available / megabyte)); 
	    d("com.pelrero.iptv","getNativeHeapFreeSize " + df.format(free / megabyte));
	}

	
	
}
