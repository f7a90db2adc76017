package com.lanbelor.generalpurpose.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for com.lanbelor's general purpose DateTimeUtils: the current date and time as text.
 */
public class DateTimeUtils {

    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

}
