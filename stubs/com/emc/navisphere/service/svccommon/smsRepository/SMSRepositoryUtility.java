// Stand-in for the service manager's software repository utility: working folders in the system's temporary folder.
package com.emc.navisphere.service.svccommon.smsRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SMSRepositoryUtility
{
    /** A new, empty working folder for the named file. */
    public static String getWorkingLocation(String name) throws IOException
    {
        return Files.createTempDirectory(name).toString();
    }

    /** Deletes a folder with all that it holds. */
    public static void removeDir(File dir)
    {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                removeDir(child);
            }
        }
        dir.delete();
    }
}
