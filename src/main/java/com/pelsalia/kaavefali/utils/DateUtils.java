package com.pelsalia.kaavefali.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Ages from birth dates, and the device's time zone offset sent to the backend.
 */
public class DateUtils {

    /**
     * Age in whole years today. Throws IllegalArgumentException for a birth date in the future.
     */
    public static int getAge(Date birthDate) {
        return getAge(birthDate, new Date());
    }

    /**
     * Age in whole years on the given day.
     */
    public static int getAge(Date birthDate, Date onDate) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDate);
        Calendar on = Calendar.getInstance();
        on.setTime(onDate);
        if (birth.after(on)) {
            throw new IllegalArgumentException("The birth date is after " + onDate);
        }
        int age = on.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (on.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (on.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && on.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Offset of the device's time zone from UTC now, in minutes.
     */
    public static int getTimezoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
}
