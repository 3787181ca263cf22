// Stand-in for the Navisphere wrapper of EV_SPDevice, over one SP of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.logging.JNfxLog;

public class JEV_SPDevice extends JEV_Wrapper
{
    public JEV_SPDevice(INaviObject obj)
    {
        super(obj);
    }

    public boolean IsStatisticsLoggingEnabled()
    {
        return _obj.getBoolean("IsStatisticsLoggingEnabled");
    }

    public long WriteCacheSize()
    {
        return _obj.getLong("WriteCacheSize");
    }

    /** Reboots the SP; the stand-in SP is back at once. */
    public void RebootSP()
    {
        JNfxLog.DEBUG(_obj.getString("Name") + " rebooted", "JEV_SPDevice.RebootSP()");
    }

    /** Whether an SPCollect is running on the SP. */
    public boolean IsSPCollectRunning()
    {
        return _obj.getBoolean("IsSPCollectRunning");
    }

    /** Whether an NDU is in progress on the SP. */
    public boolean IsNDUInProgress()
    {
        return _obj.getBoolean("IsNDUInProgress");
    }

    /** The users logged in on the SP's shell, comma-separated; empty when none is. */
    public String LoggedUsers()
    {
        return _obj.getString("LoggedUsers");
    }
}
