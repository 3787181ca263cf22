// Stand-in for the Navisphere wrapper of EV_SnapCopyFeature (SnapView snapshots), over its object in the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_SnapCopyFeature extends JEV_Wrapper
{
    public JEV_SnapCopyFeature(INaviObject obj)
    {
        super(obj);
    }

    public boolean IsEnabled()
    {
        return _obj.getBoolean("IsEnabled");
    }

    /** The snap sessions of the storage system. */
    public JEV_SnapSession[] GetSessionList()
    {
        return _all("EV_SnapSession", JEV_SnapSession::new, new JEV_SnapSession[0]);
    }
}
