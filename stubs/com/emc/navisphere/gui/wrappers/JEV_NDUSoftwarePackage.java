// Stand-in for the Navisphere wrapper of EV_NDUSoftwarePackage, over one software package of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_NDUSoftwarePackage extends JEV_Wrapper
{
    public JEV_NDUSoftwarePackage(INaviObject obj)
    {
        super(obj);
    }

    public String Name()
    {
        return _obj.getString("Name");
    }

    public long Generation()
    {
        return _obj.getLong("Generation");
    }
}
