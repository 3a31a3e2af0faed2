/*
 * Picks a payment currency and checks payment availability from a locale, by default the device
 * locale. Currency is limited to NOK or DKK, and availability to the countries NO and DK. The two
 * checks are independent, so a locale can get NOK while payment is unavailable.
 */
package com.obtania.haxi.helpers;

import android.util.Log;

import com.obtania.haxi.BuildConstants;

import java.util.Currency;
import java.util.Locale;

public final class PayHelper {

	private static final String TAG = PayHelper.class.getSimpleName();

	public static final String NOK = "NOK";
	public static final String DKK = "DKK";

	// Used if Locale is not Norwegian or Danish.
	private static final String FALLBACK_CURRENCY = NOK;

	private static final String NORWAY = "NO";
	private static final String DENMARK = "DK";

	public static String getCurrency()
	{
		Locale locale = Locale.getDefault();
		return getCurrency(locale);
	}

	public static String getCurrency(Locale locale)
	{
		// The locale's own currency is looked up first and then narrowed. For example, a Swedish
		// locale yields SEK, which is not NOK or DKK, so it falls back to NOK.
		Currency currency = Currency.getInstance(locale);
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "Locale " + locale + " wants currency " + currency);
		}

		String currencyCode = currency.getCurrencyCode();
		if (currencyCode != null) {
			if (!currencyCode.equals(NOK) && !currencyCode.equals(DKK)) {
				currencyCode = null;
			}
		}

		if (currencyCode == null) {
			currencyCode = FALLBACK_CURRENCY;
		}

		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "We use currency " + currencyCode + " for locale " + locale);
		}

		return currencyCode;
	}

	public static boolean isPayAvailableForMyRegion()
	{
		Locale locale = Locale.getDefault();

		return isPayAvailableForRegion(locale);
	}

	public static boolean isPayAvailableForRegion(Locale locale)
	{
		String country = locale.getCountry();
		// The country code is compared case-insensitively. A locale with an empty country, such as
		// a language-only locale, gives false.
		boolean isAvailable = country != null && (country.equalsIgnoreCase(NORWAY) || country.equalsIgnoreCase(DENMARK));
		return isAvailable;
	}

}
