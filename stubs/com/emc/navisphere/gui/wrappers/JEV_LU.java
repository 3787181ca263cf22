// Stand-in for the Navisphere wrapper of EV_LU, over one logical unit (public or private) of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_LU extends JEV_Wrapper
{
    public JEV_LU(INaviObject obj)
    {
        super(obj);
    }

    public String Name()
    {
        return _obj.getString("Name");
    }

    public long LUNumber()
    {
        return _obj.getLong("LUNumber");
    }

    public long LUType()
    {
        return _obj.getLong("LUType");
    }

    public boolean IsPublic()
    {
        return _obj.getBoolean("IsPublic");
    }

    public boolean IsConsumed()
    {
        return _obj.getBoolean("IsConsumed");
    }

    public String ConsumingDriverName()
    {
        return _obj.getString("ConsumingDriverName");
    }
}
