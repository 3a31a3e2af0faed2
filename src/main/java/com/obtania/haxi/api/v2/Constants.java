/*
 * Integer error-code constants for the v2 API, held as static finals in a final class.
 */
package com.obtania.haxi.api.v2;

public final class Constants {
	public static final int ErrorCodesForDeveloper = 10000;
	public static final int ErrorCodeAmountTooSmall = 20037;
	public static final int ErrorCodeAmountTooHigh = 20036;
	public static final int ErrorCodesForEndUser = 20000;
}
