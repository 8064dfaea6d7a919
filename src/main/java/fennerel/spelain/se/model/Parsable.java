/*
 * Base for model types built from ksoap2 responses, giving them helpers that read a named
 * primitive child without throwing.
 */
package fennerel.spelain.se.model;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import fennerel.spelain.se.util.Log;

public class Parsable {
	private static String TAG = Parsable.class.getName();

	/**
	 * Any failure in looking up the key, casting to SoapPrimitive or reading the value gives an
	 * empty string, so callers test length rather than null. The log flag decides whether the miss
	 * is written at debug level.
	 */
	protected static String getProperty(SoapObject obj, String key,
			boolean log) {
		String ret = "";
		try {
			SoapPrimitive soapPrimitive = (SoapPrimitive) obj.getProperty(key);
			ret = soapPrimitive.toString();
		} catch (Exception e) {
			if (log)
				Log.d(TAG, "Missing property " + key + " " + obj.toString());
		}
		return ret;
	}

	protected static String getProperty(SoapObject obj, String key) {
		return getProperty(obj, key, true);
	}

	/**
	 * Falls back to defaultValue, and logs an error, when the key is missing or its text is not an
	 * int; for example "12a" gives defaultValue.
	 */
	protected static int getIntProperty(SoapObject obj, String key,
			int defaultValue) {
		int ret = defaultValue;
		try {
			SoapPrimitive soapPrimitive = (SoapPrimitive) obj.getProperty(key);
			String value = soapPrimitive.toString();
			ret = Integer.parseInt(value);
		} catch (Exception e) {
			Log.e(TAG, "error - no " + key + " " + obj.toString(), e);
		}
		return ret;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
