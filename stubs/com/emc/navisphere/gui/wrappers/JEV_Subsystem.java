// Stand-in for the Navisphere wrapper of EV_Subsystem, over the subsystem object of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_Subsystem extends JEV_Wrapper
{
    public JEV_Subsystem(INaviObject obj)
    {
        super(obj);
    }

    /** The disks of the subsystem; the model holds every property, so the list asked for is not needed. */
    public JEV_DiskDevice[] EV_HasAllDisks(String[] properties)
    {
        return GetAllDisks();
    }

    public JEV_DiskDevice[] GetAllDisks()
    {
        return _all("EV_DiskDevice", JEV_DiskDevice::new, new JEV_DiskDevice[0]);
    }

    public JEV_SPDevice[] GetAllSPs()
    {
        return _all("EV_SPDevice", JEV_SPDevice::new, new JEV_SPDevice[0]);
    }

    public JEV_AttachedServer[] GetAllAttachedServers()
    {
        return _all("EV_AttachedServer", JEV_AttachedServer::new, new JEV_AttachedServer[0]);
    }
}
