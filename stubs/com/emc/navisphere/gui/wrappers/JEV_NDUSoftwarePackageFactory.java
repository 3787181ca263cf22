// Stand-in for the Navisphere factory of the EV_NDUSoftwarePackage wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_NDUSoftwarePackageFactory
{
    public static JEV_NDUSoftwarePackage Create(INaviObject obj)
    {
        return new JEV_NDUSoftwarePackage(obj);
    }

    /** The model holds every property, so the properties asked for are not needed. */
    public static JEV_NDUSoftwarePackage Create(INaviObject obj, String[] properties)
    {
        return new JEV_NDUSoftwarePackage(obj);
    }
}
