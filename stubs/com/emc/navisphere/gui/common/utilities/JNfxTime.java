// Stand-in for the Navisphere time utility: the SPs' clock (Rockwall time) and the host's date formats.
package com.emc.navisphere.gui.common.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JNfxTime
{
    /**
     * @return the milliseconds to add to the host's time to get the SPs' time: the stand-in SPs count UTC
     *         seconds since 1970, as Java does, so none
     */
    public static long getRWJavaTimeConverter()
    {
        return 0L;
    }

    /**
     * @param time an SP time: seconds since 1970, UTC
     * @return the time in the pattern, in the host's time zone
     */
    public String getFormattedDateString(long time, String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date(time * 1000L));
    }
}
