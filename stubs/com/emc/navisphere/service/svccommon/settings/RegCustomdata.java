// Stand-in for the service settings: the service provider name, from the array description.
package com.emc.navisphere.service.svccommon.settings;

import com.emc.navisphere.host.StorageSystem;

public class RegCustomdata
{
    private static final RegCustomdata _instance = new RegCustomdata();

    public static RegCustomdata getInstance()
    {
        return _instance;
    }

    public String getServiceProviderName()
    {
        return StorageSystem.get().getSetting("serviceProviderName");
    }
}
