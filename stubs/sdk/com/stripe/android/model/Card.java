/*
 * Stand-in for the Stripe Android SDK 1.x Card, with the SDK's checks done on the device.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String _number;
    private final Integer _expMonth;
    private final Integer _expYear;
    private final String _cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        _number = number;
        _expMonth = expMonth;
        _expYear = expYear;
        _cvc = cvc;
    }

    /** 12 to 19 digits (spaces and dashes allowed) that pass the Luhn checksum. */
    public boolean validateNumber() {
        String digits = digits();
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Month 1 to 12, and not before this month. A two-digit year is in this century. */
    public boolean validateExpiryDate() {
        if (_expMonth == null || _expYear == null || _expMonth < 1 || _expMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int year = _expYear < 100 ? thisYear / 100 * 100 + _expYear : _expYear;
        return year > thisYear || (year == thisYear && _expMonth >= now.get(Calendar.MONTH) + 1);
    }

    /** The brand that the number's leading digits name, or "Unknown". */
    public String getType() {
        String digits = digits();
        if (digits.matches("3[47].*")) {
            return "American Express";
        } else if (digits.matches("(6011|64[4-9]|65).*")) {
            return "Discover";
        } else if (digits.matches("35.*")) {
            return "JCB";
        } else if (digits.matches("(30[0-5]|309|36|38|39).*")) {
            return "Diners Club";
        } else if (digits.matches("4.*")) {
            return "Visa";
        } else if (digits.matches("(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720).*")) {
            return "MasterCard";
        }
        return "Unknown";
    }

    public String getLast4() {
        String digits = digits();
        return digits.substring(Math.max(0, digits.length() - 4));
    }

    private String digits() {
        return _number == null ? "" : _number.replaceAll("[\\s-]", "");
    }

    /** 3 or 4 digits. */
    public boolean validateCVC() {
        return _cvc != null && _cvc.trim().matches("\\d{3,4}");
    }
}
