// Stand-in for the Navisphere wrapper of EV_DataMigrationFeature (SAN Copy), over its object in the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_DataMigrationFeature extends JEV_Wrapper
{
    public JEV_DataMigrationFeature(INaviObject obj)
    {
        super(obj);
    }

    public boolean IsEnabled()
    {
        return _obj.getBoolean("IsEnabled");
    }
}
