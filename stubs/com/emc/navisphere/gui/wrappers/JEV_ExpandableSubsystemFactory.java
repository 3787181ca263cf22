// Stand-in for the Navisphere factory of the JEV_ExpandableSubsystem wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_ExpandableSubsystemFactory
{
    public static JEV_ExpandableSubsystem Create(INaviObject obj)
    {
        return new JEV_ExpandableSubsystem(obj);
    }
}
