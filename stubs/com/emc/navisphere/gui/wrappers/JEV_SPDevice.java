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

    public String Name()
    {
        return _obj.getString("Name");
    }

    public boolean IsDegradedMode()
    {
        return _obj.getBoolean("IsDegradedMode");
    }

    public boolean IsEmpty()
    {
        return _obj.getBoolean("IsEmpty");
    }

    public boolean IsRemoved()
    {
        return _obj.getBoolean("IsRemoved");
    }

    public boolean IsManaged()
    {
        return _obj.getBoolean("IsManaged");
    }

    public long SPBusyTicks()
    {
        return _obj.getLong("SPBusyTicks");
    }

    public long SPIdleTicks()
    {
        return _obj.getLong("SPIdleTicks");
    }

    /** Which SP it is: 1 SP A, 2 SP B. */
    public long DeviceSuffix()
    {
        return _obj.getLong("DeviceSuffix");
    }

    /** The current time of the SP, in seconds. */
    public long SystemTime()
    {
        return _obj.getLong("SystemTime");
    }

    /** The storage system as this SP reports it: its GetStatus gives the SP's Status. */
    public JEV_SPSubsystem GetSPSubsystem()
    {
        return new JEV_SPSubsystem(_obj);
    }

    /** The network settings of this SP: the EV_SPNetAdmin objects with its DeviceSuffix. */
    public JEV_SPNetAdmin[] EV_HasSPNetAdmin(String[] properties)
    {
        return _related("EV_SPNetAdmin", JEV_SPNetAdmin::new, new JEV_SPNetAdmin[0], "DeviceSuffix");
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
