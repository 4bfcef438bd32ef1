package com.zenvavan.glocomgo.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone-number helpers over libphonenumber. A country is given either as its region code ("US",
 * the profile's country code) or as its calling code (1, the PBX country prefix). A number that
 * can't be parsed is returned as given, and is neither valid nor possible.
 */
public class PhoneNumbers {

    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private static Phonenumber.PhoneNumber parse(String number, String region) {
        try {
            return UTIL.parse(number, region);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String region(int callingCode) {
        return UTIL.getRegionCodeForCountryCode(callingCode);
    }

    /** Keeps what a dialler sends: digits, a leading "+", "*" and "#". */
    public static String normalize(String number) {
        return number == null ? null : number.replaceAll("[^0-9+*#]", "");
    }

    public static String normalizeNumber(String number) {
        return normalize(number);
    }

    /** The number in the international form, for example "+1 212-555-0100". */
    public static String formatNumber(String number, String region) {
        Phonenumber.PhoneNumber parsed = parse(number, region);
        return parsed == null ? number : UTIL.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String formatNumber(String number, int callingCode) {
        return formatNumber(number, region(callingCode));
    }

    public static String format(String number, String region) {
        return formatNumber(number, region);
    }

    /**
     * Formats in the profile's dialling format: 1 E.164, 2 international, 3 national, 4 RFC 3966
     * (0, keep the number as typed, is handled by the callers).
     */
    public static String formatNumber(String number, String region, int format) {
        Phonenumber.PhoneNumber parsed = parse(number, region);
        if (parsed == null || format < 1 || format > PhoneNumberUtil.PhoneNumberFormat.values().length) {
            return number;
        }
        return UTIL.format(parsed, PhoneNumberUtil.PhoneNumberFormat.values()[format - 1]);
    }

    public static String formatForCountry(String number, String region, int format) {
        return formatNumber(number, region, format);
    }

    public static String formatE164(String number, int callingCode) {
        return formatNumber(number, region(callingCode), 1);
    }

    public static String formatCountryCode(int callingCode) {
        return "+" + callingCode;
    }

    public static boolean isValidNumber(String number, String region) {
        Phonenumber.PhoneNumber parsed = parse(number, region);
        return parsed != null && UTIL.isValidNumber(parsed);
    }

    public static boolean isValidForCountry(String number, String region) {
        Phonenumber.PhoneNumber parsed = parse(number, region);
        return parsed != null && UTIL.isValidNumberForRegion(parsed, region);
    }

    public static boolean isValidNumberForCountry(String number, int callingCode) {
        return isValidForCountry(number, region(callingCode));
    }

    public static boolean isPossibleNumberForCountry(String number, int callingCode) {
        Phonenumber.PhoneNumber parsed = parse(number, region(callingCode));
        return parsed != null && UTIL.isPossibleNumber(parsed);
    }
}
