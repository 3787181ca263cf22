// Stand-in for the Navisphere factory of the SP subsystem wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_SPSubsystemFactory
{
    public static JEV_SPSubsystem Create(INaviObject obj)
    {
        return new JEV_SPSubsystem(obj);
    }
}
