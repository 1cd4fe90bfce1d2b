/*
 * Builds a name from the current local time in month-day-year_hour:minute form, such as
 * "MMM-dd-yyyy_HH:mm" filled in. If the formatted text is empty, it falls back to the epoch
 * milliseconds.
 */
package eu.cysanex.beacons.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils
{
    public static String getDateName()
    {
        String fileName;

        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HH:mm");

        Date resultdate = new Date(System.currentTimeMillis());

        fileName = sdf.format(resultdate);

        if (fileName == null || fileName.length() == 0)
            fileName = System.currentTimeMillis() + "";

        return fileName;
    }
}
