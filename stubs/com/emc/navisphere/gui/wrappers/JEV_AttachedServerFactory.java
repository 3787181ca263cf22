// Stand-in for the Navisphere factory of the EV_AttachedServer wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_AttachedServerFactory
{
    public static JEV_AttachedServer Create(INaviObject obj)
    {
        return new JEV_AttachedServer(obj);
    }
}
