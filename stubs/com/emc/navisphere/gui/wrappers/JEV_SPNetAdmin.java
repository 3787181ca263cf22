// Stand-in for the Navisphere wrapper of EV_SPNetAdmin, the network settings of one SP of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_SPNetAdmin extends JEV_Wrapper
{
    public JEV_SPNetAdmin(INaviObject obj)
    {
        super(obj);
    }

    public String NetAdminNetworkName()
    {
        return _obj.getString("NetAdminNetworkName");
    }

    public String NetAdminIP()
    {
        return _obj.getString("NetAdminIP");
    }
}
