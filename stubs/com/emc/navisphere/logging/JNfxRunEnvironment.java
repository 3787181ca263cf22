// Stand-in for the Navisphere run environment: the storage system's gateway URL is the host setting gatewayURL.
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
}
