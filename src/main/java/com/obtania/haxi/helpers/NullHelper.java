/*
 * Unboxes Boolean and Integer values, mapping null to false and 0 instead of throwing.
 */
package com.obtania.haxi.helpers;

public class NullHelper {

	public static boolean booleanValue(Boolean value)
	{
		return value == null ? false : value.booleanValue();
	}

	public static int intValue(Integer value)
	{
		return value == null ? 0 : value.intValue();
	}

}
