// Stand-in for the Navisphere domain management: the domain of the stand-in storage system.
package com.emc.navisphere.clariionservices.domainMgmt;

import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;
import com.emc.navisphere.host.StorageSystem;

public class NaviDomain
{
    private static final NaviDomain _root = new NaviDomain();

    public static NaviDomain getRootDomain()
    {
        return _root;
    }

    /** @return the storage system that the session is logged in to: the one described */
    public ICimomCluster getRootSystem()
    {
        return StorageSystem.get();
    }
}
