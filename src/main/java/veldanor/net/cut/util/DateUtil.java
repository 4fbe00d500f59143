/*
 * Compares two instants by calendar day in the default time zone; they match when both year and
 * day of year agree, so 23:59 and 00:01 the next day differ.
 */
package veldanor.net.cut.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Description 日期工具类
 */

public class DateUtil {

    /**
     * 判断两个日期是否在同一天
     *
     * @return true for yes
     */
    public static boolean isSameDate(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }
}
