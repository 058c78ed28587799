/*
 * Uses libphonenumber and Android's PhoneNumberUtils with one default region (FR unless
 * setDefaultRegion changes it) to test, compare, format and convert phone number strings.
 * getDefault returns a shared instance. defaultRegion and defaultCountryCode are assigned
 * together, so the country-code comparisons in convert use the same region as parsing. The two
 * static checks need no instance.
 */
package com.lanvalio.ixound.lemon;

import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NVXPhoneUtils {

    public enum convertType {NATIONAL, E164, E164STRICT, LANDLINE}

    private static volatile NVXPhoneUtils defaultInstance;
    private String defaultRegion = "FR";
    /**
     * This is initialized from defaultRegion, so it must stay declared after that field; for FR it
     * is 33.
     */
    private int defaultCountryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(defaultRegion);

    public static NVXPhoneUtils getDefault() {

        if (defaultInstance == null) {
            synchronized (NVXPhoneUtils.class) {
                if (defaultInstance == null) {
                    defaultInstance = new NVXPhoneUtils();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Each call creates a new formatter, so callers do not share typing state.
     */
    public AsYouTypeFormatter getAsYouTypeFormatter() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return util.getAsYouTypeFormatter(defaultRegion);
    }

    public void setDefaultRegion(String region) {
        defaultRegion = region;
        defaultCountryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(defaultRegion);
    }

    /**
     * Allowed chars are digits, '#', '*', brackets, parentheses, slash, dot,
     * semicolon, comma, space, plus and hyphen.
     *
     * @param number
     * @return true if number is not empty and only holds allowed chars
     */
    public static boolean isPhoneNumber(String number) {
        if (NVXUtils.stringEmpty(number))
            return false;
        // The pattern is anchored at both ends, so find() succeeds only when every character is
        // allowed: "+33 (1) 23-45" passes and "12a" fails. The pattern is compiled again on every
        // call.
        String pattern = "^[0-9#\\[\\]\\/\\*\\(\\)\\.\\;\\,\\ +-]*$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(number);
        return m.find();
    }

    public static boolean isPhoneRegularNumber(String number) {
        if (NVXUtils.stringEmpty(number))
            return false;
        // This is the same test as isPhoneNumber without '#' and '*': "*123#" passes there but
        // fails here.
        String pattern = "^[0-9\\[\\]\\/\\(\\)\\.\\;\\,\\ +-]*$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(number);
        return m.find();
    }


    public boolean match(String number1, String number2) {
        try {
            if (number1 != null && number2 != null) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // Identical strings match without being parsed, including strings that would not
                // parse.
                if (NVXUtils.safeEquals(number1, number2))
                    return true;
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number1, defaultRegion);
                Phonenumber.PhoneNumber storedNumber = phoneUtil.parse(number2, defaultRegion);
                // Any match level other than NO_MATCH counts, so a national number can match its
                // full international form; if either string fails to parse, the result is false.
                return phoneUtil.isNumberMatch(phoneNumber, storedNumber) != PhoneNumberUtil.MatchType.NO_MATCH;
            }
        } catch (NumberParseException e) {

        }
        return false;
    }

    public String format(String number) {
        String ret = "";
        if (number == null) {
            ret = "";
        } else if (isPhoneNumber(number)) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            AsYouTypeFormatter formatter = util.getAsYouTypeFormatter(defaultRegion);
            formatter.clear();
            // Each character goes to the formatter in turn, and only the output after the last one
            // is kept.
            for (int i = 0; i < number.length(); i++) {
                char c = number.charAt(i);
                ret = formatter.inputDigit(c);
            }
        } else {
            ret = number;
        }
        return ret;
    }


    public String convert(String number, convertType type, boolean strip) {
        String ret;
        if (number == null) {
            ret = "";
        } else {
            // Separators are stripped here to measure the length. A stripped result under 6
            // characters is returned as it is; for example, "12 34" returns "1234".
            ret = PhoneNumberUtils.stripSeparators(number);
            if (NVXUtils.stringEmpty(ret)) {
                ret = "";
            } else if (ret.length() >= 6) {

                // Strings that contain '*' or '#' skip parsing and come back raw or stripped,
                // depending on strip.
                if (number.contains("*") || number.contains("#")) {
                    if (strip) {
                        ret = PhoneNumberUtils.stripSeparators(number);
                    } else {
                        ret = number;
                    }
                } else {
                    String retNumber = number;
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumber;
                    try {
                        phoneNumber = phoneUtil.parse(number, defaultRegion);
                    } catch (NumberParseException e) {
                        // A number that cannot be parsed comes back stripped even when strip is
                        // false.
                        ret = PhoneNumberUtils.stripSeparators(number);
                        return ret;
                    }
                    // NATIONAL and E164 behave the same way. With region FR, "+33 1 23 45 67 89"
                    // gives "01 23 45 67 89", which strip turns into "0123456789"; a number with
                    // another country code keeps the international form.
                    if (type == convertType.NATIONAL || type == convertType.E164) {
                        int countryCode = phoneNumber.getCountryCode();
                        if (countryCode == defaultCountryCode) {
                            retNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        } else {
                            retNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        }
                    } else if (type == convertType.E164STRICT) {
                        // The result is always international, such as "+33 1 23 45 67 89", which
                        // strip turns into "+33123456789".
                        retNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    } else if (type == convertType.LANDLINE) {
                        int countryCode = phoneNumber.getCountryCode();
                        // Length matters only when both the number and the default region use
                        // country code 1. The length counts the raw input with its separators, and
                        // under 10 characters gives the national format.
                        if (countryCode == defaultCountryCode && countryCode == 1) {
                            if (number.length() < 10)
                                retNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                            else
                                retNumber = phoneUtil.formatOutOfCountryCallingNumber(phoneNumber, defaultRegion);
                        } else {
                            // formatOutOfCountryCallingNumber formats the number as dialled from
                            // defaultRegion, so a same-country number stays national and a foreign
                            // one gets the region's international prefix.
                            retNumber = phoneUtil.formatOutOfCountryCallingNumber(phoneNumber, defaultRegion);
                        }
                    }
                    if (strip) {
                        ret = PhoneNumberUtils.stripSeparators(retNumber);
                    } else {
                        ret = retNumber;
                    }
                }
            }
        }
        return ret;
    }
}
