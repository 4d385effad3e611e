package com.dalvolin.blueberry.utilities;

import java.text.SimpleDateFormat;

/**
 * Date format helpers.
 */
public class Helper {

    /** The format of the checkout date entries: "&lt;day&gt; HH:mm:ss". */
    public static String defaultFormate = "yyyy-MM-dd HH:mm:ss";

    /** Reformats date from defaultFormate to outPattern. */
    public static String changeDateFormate(String date, String outPattern) {
        return changeDateFormate(date, defaultFormate, outPattern);
    }

    /** Reformats date from inPattern to outPattern. A date that does not parse is returned as it is. */
    public static String changeDateFormate(String date, String inPattern, String outPattern) {
        try {
            return new SimpleDateFormat(outPattern).format(new SimpleDateFormat(inPattern).parse(date));
        } catch (Exception e) {
            return date;
        }
    }
}
