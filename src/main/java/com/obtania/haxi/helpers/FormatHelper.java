/*
 * Turns counts, distances, dates and numbers into localized display text. Instance methods need
 * the Resources for plural and string lookups, and the random generator picks among placeholder
 * texts for hidden contact details. Static methods share lazily created formatters kept in static
 * fields, bound to the default locale when they are created. The age, experience and membership
 * texts all go through one interval routine that picks days, months or years by thresholds and
 * inserts a plural phrase into a caller-supplied format.
 */
package com.obtania.haxi.helpers;

import android.content.res.Resources;

import com.obtania.haxi.R;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class FormatHelper {
    /**
     * Thresholds in milliseconds, compared against a date's age; DAY is 24 hours, or 86,400,000
     * ms.
     */
    private static final float MONTH = 2.5578E09F;
    private static final float DAY = (1000 * 60 * 60 * 24);
    private static final float YEAR = 3.1556952E10F;
    private static final float SPEED = 45f; // kilometers per hour

    private static DateFormat _dateFormatterMedium;
    private static DateFormat _dateFormatterShort;
    private static DateFormat _timeFormatter;
    private static NumberFormat _abbreviationNumberFormatter;
    private static final int MAX_DISTANCE_IN_TIME = 2; // in hours

    private Resources _resources;
    private Random _rnd;

    public FormatHelper(Resources resources) {
        _resources = resources;
        _rnd = new Random();
    }

    /**
     * The count is passed twice: once to pick the plural form and once as the format argument.
     */
    public String formatNumSeats(int numSeats) {
        String text = _resources.getQuantityString(R.plurals.generic_num_seats, numSeats, numSeats);
        return text;
    }

    public String formatNumMutualFriends(int numMutualFriends) {
        String text = _resources.getQuantityString(R.plurals.person_details_text_num_mutual_friends, numMutualFriends, numMutualFriends);
        return text;
    }

    public String formatNumRetriesLeft(int numTriesLeft) {
        String text = _resources.getQuantityString(R.plurals.payment_authorize_text_num_tries_left, numTriesLeft, numTriesLeft);
        return text;
    }

    public String formatDistanceInTime(float distanceInKilometers) {
        String text;
        // Travel minutes at the fixed speed: for example, 3 km gives round(3*60/45) = 4 minutes,
        // while 0.3 km gives 0, which shows the close-by text.
        int numMinutes = Math.round(distanceInKilometers * 60 / SPEED);
        if (numMinutes < 1) {
            text = _resources.getString(R.string.generic_distance_close_by);
        } else if (numMinutes < 60) {
            text = _resources.getQuantityString(R.plurals.generic_distance_minutes_away, numMinutes, numMinutes);
        } else {
            // Hours are rounded, so 150 minutes gives round(2.5) = 3 and counts as far away, while
            // 149 minutes gives 2.
            int numHours = Math.round(numMinutes / 60f);
            if (numHours > MAX_DISTANCE_IN_TIME) {
                text = _resources.getString(R.string.generic_distance_far_away);
            }
            else {
                text = _resources.getQuantityString(R.plurals.generic_distance_hours_away, numHours, numHours);
            }
        }
        return text;
    }

    public String formatAge(Date birthday) {
        // Age is truncated, since applyRounding is false, and its first letter is capitalized
        // afterwards.
        String text = formatTimeInterval(birthday, false, _resources.getString(R.string.person_details_text_age), _resources.getString(R.string.person_details_text_age_born_today));
        text = capitalizeFirstCharacter(text);
        return text;
    }

    public String formatDriverExperience(Date driverSince) {
        String text = formatTimeInterval(driverSince, true, _resources.getString(R.string.person_details_text_driving_experience), _resources.getString(R.string.person_details_text_driving_experience_today));
        return text;
    }

    public String formatMemberSince(Date memberSince) {
        String text = formatTimeInterval(memberSince, true, _resources.getString(R.string.person_details_text_member_duration), _resources.getString(R.string.person_details_text_member_new_today));
        return text;
    }

    /**
     * formatString must contain one %s that receives the plural phrase; the today string is
     * returned without formatting.
     */
    private String formatTimeInterval(Date intervalSince, boolean applyRounding, String formatString, String stringToUseAsPermaToday) {
        String text;
        String plural;
        int numUnits;
        Date now = new Date();
        long timeNow = now.getTime();
        long timeDate = intervalSince.getTime();
        // A future date gives a negative diff and falls into the today branch.
        long diff = timeNow - timeDate;
        if (diff < DAY) {
            text = stringToUseAsPermaToday;
        } else if (diff < MONTH) {
            // With rounding, half a unit is added before flooring, so 2.6 days gives 3 and 2.4
            // days gives 2; without rounding, both give 2.
            numUnits = (int) Math.floor((applyRounding ? 0.5f : 0) + (diff / DAY));
            plural = _resources.getQuantityString(R.plurals.generic_duration_days, numUnits, numUnits);
            text = String.format(formatString, plural);
        } else if (diff < YEAR) {
            numUnits = (int) Math.floor((applyRounding ? 0.5f : 0) + (diff / MONTH));
            plural = _resources.getQuantityString(R.plurals.generic_duration_months, numUnits, numUnits);
            text = String.format(formatString, plural);
        } else {
            // Years use a 0.25 offset instead, so with rounding 1.8 years gives floor(2.05) = 2,
            // while 1.7 years gives 1.
            numUnits = (int) Math.floor((applyRounding ? 0.25f : 0) + (diff / YEAR));
            plural = _resources.getQuantityString(R.plurals.generic_duration_years, numUnits, numUnits);
            text = String.format(formatString, plural);
        }
        return text;
    }

    /**
     * Defaults to the short date style.
     */
    public static String formatRelativeTime(Date date) {
        return formatRelativeTime(date, true);
    }

    public static String formatRelativeTime(Date date, boolean shortDate) {
        String text;
        DateFormat formatToUse = null;
        Date now = new Date();
        long timeNow = now.getTime();
        long timeDate = date.getTime();
        // Uses the absolute difference, so dates within 24 hours in either direction show only the
        // time of day.
        long diff = Math.abs(timeNow - timeDate);
        if (diff < DAY) {
            // Each formatter is created on first use and keeps the default locale from that
            // moment.
            if (_timeFormatter == null) {
                _timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            }
            formatToUse = _timeFormatter;
        } else if (shortDate) {
            if (_dateFormatterShort == null) {
                _dateFormatterShort = DateFormat.getDateInstance(DateFormat.SHORT);
            }
            formatToUse = _dateFormatterShort;
        } else {
            if (_dateFormatterMedium == null) {
                _dateFormatterMedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
            }
            formatToUse = _dateFormatterMedium;
        }
        text = formatToUse.format(date);
        return text;
    }

    public static String formatAbbreviatedNumber(int num) {
        if (_abbreviationNumberFormatter == null) {
            _abbreviationNumberFormatter = NumberFormat.getInstance();
            _abbreviationNumberFormatter.setMinimumIntegerDigits(1);
            _abbreviationNumberFormatter.setMinimumFractionDigits(0);
            _abbreviationNumberFormatter.setMaximumFractionDigits(1);
            _abbreviationNumberFormatter.setRoundingMode(RoundingMode.HALF_UP);
            _abbreviationNumberFormatter.setGroupingUsed(false);
        }

        String text;
        boolean isAbbreviated = (num >= 1000);
        if (isAbbreviated) {
            // Values of 1000 and up are shown in thousands: 1250 becomes 1.25, which formats as
            // "1.3k" in a '.' locale, and 2000 becomes "2k" because trailing zero decimals are
            // dropped.
            float massagedNum = num / 1000f;
            String s = _abbreviationNumberFormatter.format(massagedNum);
            text = s + "k";
        }
        else {
            text = Integer.toString(num);
        }

        return text;
    }

    public static String capitalizeText(String string) {
        Locale defaultLocale = Locale.getDefault();
        // Upper-cases the whole string, not just the first letter, using the default locale's case
        // rules.
        string = string.toUpperCase(defaultLocale);
        return string;
    }

    public String capitalizeText(int resId) {
        String text = _resources.getString(resId);
        text = capitalizeText(text);
        return text;
    }


    public String getFakeCensoredEmailAddress(String name) {
        String format;
        // nextInt(3) yields 0 to 2, so each of the three formats is picked with equal chance; the
        // default label makes format definitely assigned for the compiler.
        int rnd = _rnd.nextInt(3);
        switch (rnd) {
            case 0:
                format = _resources.getString(R.string.person_details_text_censored_email_1);
                break;
            case 1:
                format = _resources.getString(R.string.person_details_text_censored_email_2);
                break;
            case 2:
            default:
                format = _resources.getString(R.string.person_details_text_censored_email_3);
                break;
        }

        // The chosen format takes the name as its only argument.
        String string = String.format(format, name);
        return string;
    }

    /**
     * Returns one of three fixed strings at random, with no formatting.
     */
    public String getFakeCensoredPhoneNumber() {
        String string;
        int rnd = _rnd.nextInt(3);
        switch (rnd) {
            case 0:
                string = _resources.getString(R.string.person_details_text_censored_phonenumber_1);
                break;
            case 1:
                string = _resources.getString(R.string.person_details_text_censored_phonenumber_2);
                break;
            case 2:
            default:
                string = _resources.getString(R.string.person_details_text_censored_phonenumber_3);
                break;
        }

        return string;
    }

    public static String capitalizeFirstCharacter(String string) {
        Locale defaultLocale = Locale.getDefault();

        int len = string.length();
        // Empty strings are returned unchanged; only the first char is upper-cased, and the rest
        // is kept as it is.
        if (len >= 1) {
            if (len == 1) {
                string = string.toUpperCase(defaultLocale);
            }
            else {
                string = string.substring(0, 1).toUpperCase(defaultLocale) + string.substring(1);
            }
        }
        return string;
    }
}
