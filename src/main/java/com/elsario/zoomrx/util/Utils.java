/*
 * Small static helpers that empty a StringBuilder in place and format the device's current UTC
 * offset as a signed hours:minutes string.
 */
package com.elsario.zoomrx.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    public static void clearString(StringBuilder sb) {
        sb.delete(0, sb.length());
    }

    public static String getTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = GregorianCalendar.getInstance();
        long milliSeconds= calendar.getTimeInMillis();
        int offset = timeZone.getOffset(milliSeconds);
        // Both parts take the absolute value so the sign is added once below. For example,
        // -12600000 ms gives 3 and 30, then -03:30, while 19800000 gives +05:30.
        String result = String.format(Locale.US, "%02d:%02d", Math.abs(offset/3600000), Math.abs((offset / 60000) % 60));
        result = (offset >= 0) ? "+" + result : "-" + result;
        return result;
    }
}
