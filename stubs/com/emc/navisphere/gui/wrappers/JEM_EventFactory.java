// Stand-in for the Navisphere factory of the EM_Event wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEM_EventFactory
{
    public static JEM_Event Create(INaviObject obj, boolean bRefresh)
    {
        return new JEM_Event(obj);
    }
}
