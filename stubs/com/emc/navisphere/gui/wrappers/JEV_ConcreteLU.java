// Stand-in for the Navisphere wrapper of EV_ConcreteLU, over one concrete LU of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_ConcreteLU extends JEV_Wrapper
{
    public JEV_ConcreteLU(INaviObject obj)
    {
        super(obj);
    }

    public String Name()
    {
        return _obj.getString("Name");
    }

    public boolean IsExpanding()
    {
        return _obj.getBoolean("IsExpanding");
    }

    public boolean IsTransitioning()
    {
        return _obj.getBoolean("IsTransitioning");
    }
}
