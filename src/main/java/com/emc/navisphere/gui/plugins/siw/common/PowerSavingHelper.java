package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.gui.wrappers.JEV_Subsystem;

/**
 * The power saving (disk spin-down) setting of the storage system.
 */
public class PowerSavingHelper
{
    private final JEV_Subsystem _subsystem;
    private final boolean _refresh;

    /**
     * @param refresh whether to fetch the setting from the storage system again before each read
     */
    public PowerSavingHelper(JEV_Subsystem subsystem, boolean refresh)
    {
        _subsystem = subsystem;
        _refresh = refresh;
    }

    public boolean isPowerSavingEnabled()
    {
        if (_refresh) {
            // Only this one property is fetched again, so the read below sees the storage system's
            // current value; without refresh the wrapper's value is read as it stands.
            _subsystem.refreshProperties(new String[] {"IsPowerSavingEnabled"});
        }
        return _subsystem.IsPowerSavingEnabled();
    }

    /**
     * Turns power saving off on the storage system.
     */
    public void disablePowerSaving()
    {
        // Callers that built the helper with refresh on will see the change on their next read.
        _subsystem.setPowerSavingEnabled(false);
    }
}
