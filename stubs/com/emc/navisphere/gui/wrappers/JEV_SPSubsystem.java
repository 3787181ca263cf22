// Stand-in for the Navisphere wrapper of the SP subsystem, over the subsystem object of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_SPSubsystem extends JEV_Subsystem
{
    public JEV_SPSubsystem(INaviObject obj)
    {
        super(obj);
    }

    public boolean WriteCacheEnable()
    {
        return _obj.getBoolean("WriteCacheEnable");
    }

    /** Turns the write cache of the storage system on or off. */
    public void setWriteCacheEnable(boolean enable)
    {
        _obj.setProperty("WriteCacheEnable", String.valueOf(enable));
    }
}
