// Stand-in for the Navisphere run environment: the storage system's gateway URL is the host setting gatewayURL; whether it runs in the service manager, the setting svc.
package com.emc.navisphere.logging;

import com.emc.navisphere.host.StorageSystem;

import java.net.MalformedURLException;
import java.net.URL;

public class JNfxRunEnvironment
{
    /** @return the URL of the storage system that the program was started on, null when unknown */
    public static URL getGatewayURLPath() throws MalformedURLException
    {
        String url = StorageSystem.get().getSetting("gatewayURL");
        return (url == null) ? null : new URL(url);
    }

    /** @return whether the program runs in the service manager (COLU manager): the setting svc is true */
    public static boolean isSVC()
    {
        return Boolean.parseBoolean(StorageSystem.get().getSetting("svc"));
    }
}
