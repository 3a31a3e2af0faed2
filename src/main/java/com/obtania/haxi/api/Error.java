/*
 * Error details copied from a failed Response, plus numeric code constants. toString reports the
 * first field that is set.
 */
package com.obtania.haxi.api;

/**
 * Error data model
 *
 */
public class Error {

	public static final int ErrorCodeInfoStart = 40000;
	public static final int ErrorCodeLogicStart = 30000;
	public static final int ErrorCodeAuthKeyInvalid = 30102;
	public static final int ErrorCodeNeedSubscription = 30061;
	
	public int errorCode;
	public String errorMessage;
	public boolean isNetworkError;
	public boolean isNetworkErrorNew;
	public Exception exception;

	@Override
	public String toString() {
		// The checks run in a fixed order: exception, then message, then network flags. A network
		// error with a message prints the message, and an error with nothing set prints "No
		// error".
		return exception != null ? exception.toString() : 
			errorMessage != null ? errorMessage : 
				isNetworkError ? (isNetworkErrorNew ? "Has new network error" : "Has old network error") :
					"No error";
	}
}
