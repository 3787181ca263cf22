// Stand-in for the Navisphere domain utilities: the master of the domain, from the setting domainMaster of the array description.
package com.emc.navisphere.commapi.services.domainManager;

import com.emc.navisphere.host.StorageSystem;

import java.net.URL;

public class DomainUtilities
{
    /** @return whether the domain of the storage system has a master: every system described is of the one domain */
    public static boolean isMasterConfigured(URL url)
    {
        return _master() != null;
    }

    /** @return whether the management server at the URL is the domain master's */
    public static boolean isMaster(URL url)
    {
        return url.getHost().equals(_master());
    }

    /** The address of the domain master's management server, null when the domain has no master. */
    private static String _master()
    {
        String master = StorageSystem.get().getSetting("domainMaster");
        return (master == null || master.isBlank()) ? null : master.trim();
    }
}
