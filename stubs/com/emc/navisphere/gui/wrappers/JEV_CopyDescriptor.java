// Stand-in for the Navisphere wrapper of EV_CopyDescriptor, over one SAN Copy session descriptor of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_CopyDescriptor extends JEV_Wrapper
{
    public JEV_CopyDescriptor(INaviObject obj)
    {
        super(obj);
    }

    /** The session statuses of the descriptor: the EV_DMFStatus objects with its Name. */
    public JEV_DMFStatus[] EV_HasSessionStatus(String[] properties)
    {
        return _related("EV_DMFStatus", JEV_DMFStatus::new, new JEV_DMFStatus[0], "Name");
    }
}
