/*
 * Checks amount text against a regex built once from the locale's decimal separator: digits,
 * optionally followed by the separator and up to two digits.
 */
package com.obtania.haxi.helpers;

import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmountValidator {
    private Pattern _pattern;

    public AmountValidator() {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        char decimalSeparator = otherSymbols.getDecimalSeparator();
        String decimalSeparatorAsString = "" + decimalSeparator;
        // A '.' is escaped because, unescaped, it matches any character.
        if (decimalSeparator == '.') {
            decimalSeparatorAsString = "\\" + decimalSeparatorAsString;
        }

        String pattern = "^[0-9]*(" + decimalSeparatorAsString + "[0-9]{0,2})?$";
        _pattern = Pattern.compile(pattern);
    }

    public boolean isValid(CharSequence string) {
        boolean isValid = false;
        // The pattern also matches an empty string, so empty input is rejected here.
        if (string.length() != 0) {
            Matcher matcher = _pattern.matcher(string);
            isValid = matcher.matches();
        }

        return isValid;
    }
}
