/*
 * Converts amounts between BigDecimal and text in the default locale's number format. Parsing
 * yields a BigDecimal. Formatting prints whole values without decimals and fractional ones with
 * exactly two digits, truncated.
 */
package com.obtania.haxi.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public final class AmountFormatter {
	
	public static BigDecimal parse(String formattedString) throws ParseException {
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
		format.setParseBigDecimal(true);
		
		// parse the string
		BigDecimal value = (BigDecimal) format.parse(formattedString);
		return value;
	}
	
	public static String format(BigDecimal value) {
		// A value equal to its int part prints with no decimals, e.g. 5.00 gives "5", while 5.129
		// gives "5.12" because rounding is DOWN.
		BigDecimal integerPart = new BigDecimal(value.intValue());
		boolean containsFractionalDigits = value.compareTo(integerPart) != 0;
		int fractionalDigits = containsFractionalDigits ? 2 : 0;
		
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumIntegerDigits(1);
		format.setMinimumFractionDigits(fractionalDigits);
		format.setMaximumFractionDigits(fractionalDigits);
		format.setRoundingMode(RoundingMode.DOWN);
		format.setGroupingUsed(false);
		
		String formattedValue = format.format(value);
		return formattedValue;
	}
}
