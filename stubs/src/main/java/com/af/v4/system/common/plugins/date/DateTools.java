// Stand-in for the platform's date plug-in.
package com.af.v4.system.common.plugins.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTools {

    private static final DateTimeFormatter NOW2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateTools() {
    }

    /**
     * @return now as yyyy-MM-dd HH:mm:ss
     */
    public static String getNow2() {
        return LocalDateTime.now().format(NOW2);
    }
}
