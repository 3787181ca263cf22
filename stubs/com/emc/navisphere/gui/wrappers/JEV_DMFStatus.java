// Stand-in for the Navisphere wrapper of EV_DMFStatus, over one SAN Copy session status of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_DMFStatus extends JEV_Wrapper
{
    public JEV_DMFStatus(INaviObject obj)
    {
        super(obj);
    }
}
