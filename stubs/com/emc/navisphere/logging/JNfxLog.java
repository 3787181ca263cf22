// Stand-in for the Navisphere log: writes each entry to stderr.
package com.emc.navisphere.logging;

public class JNfxLog
{
    public static void ERROR(String msg, String where)
    {
        _write("ERROR", msg, where);
    }

    public static void WARNING(String msg, String where)
    {
        _write("WARNING", msg, where);
    }

    public static void DEBUG(String msg, String where)
    {
        _write("DEBUG", msg, where);
    }

    private static void _write(String level, String msg, String where)
    {
        System.err.println(level + " [" + where + "] " + msg);
    }
}
