// Stand-in for the Navisphere factory of the EM_Configuration wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEM_ConfigurationFactory
{
    public static JEM_Configuration Create(INaviObject obj)
    {
        return new JEM_Configuration(obj);
    }
}
