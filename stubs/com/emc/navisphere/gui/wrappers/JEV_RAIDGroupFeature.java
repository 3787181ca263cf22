// Stand-in for the Navisphere wrapper of the RAID group feature (EV_RAIDGroupFeature) of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_RAIDGroupFeature extends JEV_Wrapper
{
    public JEV_RAIDGroupFeature(INaviObject obj)
    {
        super(obj);
    }

    public JEV_RAIDGroup[] EV_HasRAIDGroup(String[] properties)
    {
        return _all("EV_RAIDGroup", JEV_RAIDGroup::new, new JEV_RAIDGroup[0]);
    }
}
