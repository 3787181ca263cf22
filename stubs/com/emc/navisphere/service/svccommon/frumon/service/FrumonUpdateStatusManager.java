// Stand-in for the service's FRUMON status manager: reads the enclosure firmware upgrade status of the stand-in storage system.
package com.emc.navisphere.service.svccommon.frumon.service;

import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.service.svccommon.frumon.common.FrumonUpdateStatusException;

public class FrumonUpdateStatusManager implements IFrumonStatusManager
{
    private final JEV_Subsystem _subsystem;

    private FrumonUpdateStatusManager(JEV_Subsystem subsystem)
    {
        _subsystem = subsystem;
    }

    public static IFrumonStatusManager createFrumonUpdateStatusManager(JEV_Subsystem subsystem)
    {
        return new FrumonUpdateStatusManager(subsystem);
    }

    /**
     * The model holds the current status: there is nothing to refresh or wait for.
     * @return the subsystem's IsFrumonUpgradeInProgress
     * @throws FrumonUpdateStatusException when the subsystem does not give it as true or false
     */
    public boolean isFrumonUpgradeInProgress(boolean refresh, boolean wait) throws FrumonUpdateStatusException
    {
        INaviProperty prop = _subsystem.getNaviObject().getPropertyByName("IsFrumonUpgradeInProgress");
        String status = (prop == null) ? "" : prop.getValue().getAsString().trim();
        if (!status.equals("true") && !status.equals("false")) {
            throw new FrumonUpdateStatusException("The enclosure firmware upgrade status is unknown: " + status);
        }
        return Boolean.parseBoolean(status);
    }
}
