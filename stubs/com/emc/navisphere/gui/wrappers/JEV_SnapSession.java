// Stand-in for the Navisphere wrapper of EV_SnapSession, over one snap session of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_SnapSession extends JEV_Wrapper
{
    public JEV_SnapSession(INaviObject obj)
    {
        super(obj);
    }

    public boolean IsRollBackInProgress()
    {
        return _obj.getBoolean("IsRollBackInProgress");
    }

    public String SessionName()
    {
        return _obj.getString("SessionName");
    }
}
