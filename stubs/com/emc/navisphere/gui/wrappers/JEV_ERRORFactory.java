// Stand-in for the Navisphere factory of the EV_ERROR wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_ERRORFactory
{
    public static JEV_ERROR Create(INaviObject obj, boolean bRefresh)
    {
        return new JEV_ERROR(obj);
    }
}
