// Stand-in for the Navisphere factory of the JEV_RAIDGroup wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_RAIDGroupFactory
{
    public static JEV_RAIDGroup Create(INaviObject obj, boolean bRefresh)
    {
        return new JEV_RAIDGroup(obj);
    }
}
