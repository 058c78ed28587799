/*
 * Static helpers that do several jobs: null-tolerant string and boolean conversion, regex checks
 * for email, IPv4 and digit-only input, SHA-1 hex hashing, conversion between subnet masks and
 * prefix lengths, version-string packing and comparison, listing the device's non-loopback
 * addresses and building a contacts PhoneLookup URI. The helpers are static and mostly
 * independent. safeParseInt feeds both version parsers, updateAvailable builds on
 * comparableVersion, the private bit helpers back the mask converters, and stringEmpty guards the
 * address and lookup helpers. The only shared state is the two static splitters, which are handed
 * out on the main thread alone.
 */
package com.lanvalio.ixound.lemon;

import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils.SimpleStringSplitter;
import android.text.format.Time;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class NVXUtils {
    /**
     * A SimpleStringSplitter keeps the string given to setString and its read position inside the
     * instance, so one static instance can serve only one caller at a time.
     */
    private static final SimpleStringSplitter mCommaSplitter = new SimpleStringSplitter(',');
    private static final SimpleStringSplitter mEqualSplitter = new SimpleStringSplitter('=');

    public static SimpleStringSplitter getCommaSplitter() {
        // Since we don't want to risk having our netvox splitters used in parallel by different
        // threads, we will make sure that these are only ever used from the GUI thread. If
        // requested from another thread, null is returned.
        return (Looper.myLooper() == Looper.getMainLooper()) ? mCommaSplitter : null;
    }

    public static SimpleStringSplitter getEqualSplitter() {
        // Since we don't want to risk having our netvox splitters used in parallel by different
        // threads, we will make sure that these are only ever used from the GUI thread. If
        // requested from another thread, null is returned.
        return (Looper.myLooper() == Looper.getMainLooper()) ? mEqualSplitter : null;
    }

    // Returns true if both strings are non-null and identical, false otherwise
    public static boolean safeEquals(String a, String b) {
        // Two nulls therefore compare unequal.
        boolean result = false;

        if ((a != null) && (b != null))
            result = a.equals(b);

        return result;
    }

    // Returns true if the string is null or identical to empty
    public static boolean stringEmpty(String a) {
        return ((a == null) || a.equals(""));
    }

    // Returns the value of the default string unless string s is not null
    public static String string(String s, String defaultS) {
        return (s != null) ? s : defaultS;
    }

    // Returns -1 if s is null, otherwise parses the string into an integer
    public static int safeParseInt(String s) {
        // Text that Integer.parseInt rejects, such as "12a" or "", also yields -1, so a parsed -1
        // looks the same as a failure.
        int result = -1;
        try {
            result = (s == null) ? -1 : Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Only the first character decides: "Yes", "true" and "1" give true, while "no", "0", "" and
     * null give false.
     */
    public static boolean booleanValue(String s) {
        boolean result = false;

        if ((s != null) && !s.equals("")) {
            char c = s.charAt(0);
            if ((c == 'y') || (c == 'Y') || (c == 't') || (c == 'T') || (c == '1'))
                result = true;
        }

        return result;
    }

    /**
     * Either word of a pair selects that pair, so style "no" with value true returns "yes"; a null
     * or unknown style falls back to "true"/"false".
     */
    public static String booleanToString(boolean value, String style) {
        String localTrue = "true";
        String localFalse = "false";

        if (style == null) {
            localTrue = "true";
            localFalse = "false";
        } else if (style.equals("yes") || style.equals("no")) {
            localTrue = "yes";
            localFalse = "no";
        } else if (style.equals("y") || style.equals("n")) {
            localTrue = "y";
            localFalse = "n";
        } else if (style.equals("1") || style.equals("0")) {
            localTrue = "1";
            localFalse = "0";
        } else {
            localTrue = "true";
            localFalse = "false";
        }

        return value ? localTrue : localFalse;
    }

    /**
     * Formats a millisecond timestamp relative to now. An earlier year, or a day more than seven
     * days back in this year, gives day/month/year. The same day of the year gives hours:minutes,
     * and anything else gives a localized weekday name.
     */
    public static String getDate(long timeStamp) {
        String result = "";

        Time playTime = new Time();
        playTime.set(timeStamp);

        Time now = new Time();
        now.setToNow();

        // Time.month is zero-based, hence the +1, and subtracting 2000 gives two digits for years
        // 2000 to 2099; monthDay 5 with month 2 starts the text with "05/03/".
        if (now.year > playTime.year)
            result = String.format(Locale.US, "%02d/%02d/%02d", playTime.monthDay, playTime.month + 1, playTime.year - 2000);
        else if ((now.yearDay - playTime.yearDay) > 7)
            result = String.format(Locale.US, "%02d/%02d/%02d", playTime.monthDay, playTime.month + 1, playTime.year - 2000);
        else if (now.yearDay == playTime.yearDay)
            result = String.format(Locale.US, "%02d:%02d", playTime.hour, playTime.minute);
        else {
            // This branch is reached for an earlier day within the last seven or for a later day;
            // any weekDay outside Monday to Saturday falls through to Sunday.
            switch (playTime.weekDay) {
                case Time.MONDAY:
                    result = IxoundApplication.getInstance().getResources().getString(R.string.monday);
                    break;
                case Time.TUESDAY:
                    result = IxoundApplication.getInstance().getResources().getString(R.string.tuesday);
                    break;
                case Time.WEDNESDAY:
                    result = IxoundApplication.getInstance().getResources().getString(R.string.wednesday);
                    break;
                case Time.THURSDAY:
                    result = IxoundApplication.getInstance().getResources().getString(R.string.thursday);
                    break;
                case Time.FRIDAY:
                    result = IxoundApplication.getInstance().getResources().getString(R.string.friday);
                    break;
                case Time.SATURDAY:
                    result = IxoundApplication.getInstance().getResources().getString(R.string.saturday);
                    break;
                case Time.SUNDAY:
                default:
                    result = IxoundApplication.getInstance().getResources().getString(R.string.sunday);
                    break;
            }
        }

        return result;
    }

    public static boolean isEmailValid(String email) {
        boolean result = false;
        Pattern pattern;
        Matcher matcher;

        if (email == null || email.length() == 0)
            return false;

        final String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        if (matcher.matches())
            result = true;

        return result;
    }

    /**
     * Any text containing an @ anywhere matches, even "@" alone; an empty string fails.
     */
    public static boolean isUriValid(String uri) {
        boolean result = false;
        Pattern pattern;
        Matcher matcher;

        final String URI_PATTERN = "^.*@.*$";
        pattern = Pattern.compile(URI_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(uri);
        if (matcher.matches())
            result = true;

        return result;
    }

    public static boolean isIpAddressValid(String address) {
        boolean result = false;
        Pattern pattern;
        Matcher matcher;

        if (address == null || address.length() == 0)
            return false;

        final String IP_ADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        pattern = Pattern.compile(IP_ADDRESS_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(address);
        if (matcher.matches())
            result = true;

        return result;
    }


    /**
     * Only ASCII digits pass, so "007" is valid while signs, spaces and decimal points are not.
     */
    public static boolean isNumberValid(String address) {
        boolean result = false;
        Pattern pattern;
        Matcher matcher;

        if (address == null || address.length() == 0)
            return false;

        final String NUMBER_PATTERN = "^[0-9]+$";
        pattern = Pattern.compile(NUMBER_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(address);
        if (matcher.matches())
            result = true;

        return result;
    }

    /**
     * Returns 40 upper-case hex characters for the UTF-8 bytes, or null when SHA-1 or UTF-8 is
     * unavailable.
     */
    public static String sha1Hash(String toHash) {
        MessageDigest digest;
        String hash = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            // upper-case hex representation of the digest
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02X formats a negative Byte as its unsigned value, so -1 becomes "FF" and each
                // byte gives exactly two characters.
                sb.append(String.format("%02X", b));
            }
            hash = sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return hash;
    }

    /**
     * Sums the top i bits of a byte: i = 3 adds 128, 64 and 32 to give 224; i = 0 or any i above 7
     * gives 0.
     */
    private static int bitPower(int i) {
        int res = 0;
        if (i > 7)
            res = 0;
        else {
            for (int j = 0; j < i; j++) {
                res += 1 << (7 - j);
            }
        }
        return res;
    }

    /**
     * Only the eight contiguous-mask octet values from 128 to 255 are recognised; any other text,
     * "0" included, counts as 0.
     */
    private static int bitLenFromByte(String s) {
        int res = 0;
        if (s.equals("255"))
            res = 8;
        else if (s.equals("254"))
            res = 7;
        else if (s.equals("252"))
            res = 6;
        else if (s.equals("248"))
            res = 5;
        else if (s.equals("240"))
            res = 4;
        else if (s.equals("224"))
            res = 3;
        else if (s.equals("192"))
            res = 2;
        else if (s.equals("128"))
            res = 1;
        return res;
    }

    public static String networkMaskFromBitLen(int bitLen) {
        String res = "";
        int i = bitLen / 8;
        int j = bitLen % 8;
        if (i == 0) {
            res = bitPower(j) + ".0.0.0";
        } else if (i == 1) {
            res = "255." + bitPower(j) + ".0.0";
        } else if (i == 2) {
            res = "255.255." + bitPower(j) + ".0";
        } else if (i == 3) {
            res = "255.255.255." + bitPower(j);
        } else {
            res = "255.255.255.255";
        }
        return res;
    }

    public static int bitLenFromMask(String mask) {
        int res = 0;
        if (mask.contains(".")) {
            String[] bytes = mask.split("\\.");
            if (bytes.length == 4) {
                for (int i = 0; i < 4; i++) {
                    res += bitLenFromByte(bytes[i]);
                }
            }
        }
        return res;
    }

    /**
     * Reads the text between the first '-' (or the start if none) and the first ',', which must
     * follow it or substring throws. Each dot component takes 7 bits, so components should stay
     * below 128. "1.2.3" packs to 1 * 16384 + 2 * 128 + 3 = 16643.
     */
    public static int comparableVersion(String s) {
        String simpleVersion = s.substring(s.indexOf('-') + 1, s.indexOf(','));
        int i = 0;
        int val = 0;
        int j = 0;
        int res = 0;
        while ((j = simpleVersion.indexOf(".", j)) > 0) {
            // each version component takes 7 bits
            val <<= 7;
            String part = simpleVersion.substring(i, j);
            val += safeParseInt(part);
            j++;
            res++;
            // i and j now point just past the '.' that was found
            i = j;
        }
        val <<= 7;
        String part = simpleVersion.substring(i);
        val += safeParseInt(part);

        // pad shorter versions so that they are laid out as three components
        if (res == 0) {
            val <<= 14;
        } else if (res == 1) {
            val <<= 7;
        }
        return (val);
    }

    /**
     * Only a strictly larger packed remote version counts; equal versions give false.
     */
    public static boolean updateAvailable(String remoteVersion, String localVersion) {
        int remote = comparableVersion(remoteVersion);
        int local = comparableVersion(localVersion);
        return (remote > local);
    }

    /**
     * Any textual difference counts, so an older remote version also returns true.
     */
    public static boolean updateAvailableForceRewind(String remoteVersion, String localVersion) {
        return !remoteVersion.equals(localVersion);
    }

    //return a comparable int based on full version information
    public static int versionLL(int intVersion, int subVersionInt /*LSD*/) {
        int resVersion = 0;

        // Two decimal digits are reserved for the sub version, so (3, 7) gives 307.
        resVersion = intVersion * 100 + subVersionInt;
        return (resVersion);
    }

    /**
     * Uses the first '-'-separated entry before the first ',' that starts with intVersion in
     * decimal. Its dot components are weighted 10000, 100 and 1, so 4 with "4.2.15-5.0.1,x" gives
     * 40215. With no match the result is 0, and s must contain a ','.
     */
    public static int versionLL(int intVersion, String s) {
        int resVersion = 0;

        SimpleStringSplitter lineSplitter = new SimpleStringSplitter('-');
        // only the part before the first ',' holds the version entries
        String useCurrInfoPart = s.substring(0, s.indexOf(","));
        lineSplitter.setString(useCurrInfoPart);


        for (String buildId : lineSplitter) {
            if (buildId.startsWith(String.format("%d", intVersion))) {
                SimpleStringSplitter versionSplitter = new SimpleStringSplitter('.');
                versionSplitter.setString(buildId);
                if (versionSplitter.hasNext()) {
                    resVersion += safeParseInt(versionSplitter.next()) * 10000;
                    if (versionSplitter.hasNext()) {
                        resVersion += safeParseInt(versionSplitter.next()) * 100;
                        if (versionSplitter.hasNext())
                            resVersion += safeParseInt(versionSplitter.next());
                    }
                }
                break;
            }
        }

        return (resVersion);
    }

    /**
     * Joins the non-loopback addresses of all interfaces with commas, keeping IPv4 or IPv6 ones
     * according to the flag. The result is empty when none qualify.
     */
    public static String getIPAddresses(boolean getIPv4Addresses) {
        String result = "";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                        if (getIPv4Addresses) {
                            if (isIPv4) {
                                if (stringEmpty(result))
                                    result = sAddr;
                                else
                                    result += "," + sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example "fe80::1%wlan0" is added as "fe80::1".
                                if (stringEmpty(result))
                                    result = (delim < 0) ? sAddr : sAddr.substring(0, delim);
                                else
                                    result += "," + ((delim < 0) ? sAddr : sAddr.substring(0, delim));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions

        // Addresses gathered before an exception are still returned.
        return result;
    }

    /**
     * Yields null for a null or empty number; Uri.encode escapes characters such as '+' and spaces
     * so the number forms one path segment of the filter URI.
     */
    public static Uri contentPhoneLookupUri(String phoneNumber) {
        Uri result = null;

        if (!stringEmpty(phoneNumber)) {
            Uri phoneLookupFilter = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
            if (phoneLookupFilter != null)
                result = Uri.withAppendedPath(phoneLookupFilter, Uri.encode(phoneNumber));
        }

        return result;
    }
}
