/*
 * Formats a millisecond timestamp with a SimpleDateFormat pattern in the device's default time
 * zone and locale.
 */
package com.duanqu.aizhufu.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {

    public static String formatDate(String format, long dateLong) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date = new Date(dateLong);
        return formatter.format(date);
    }

}
