package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;

/**
 * Helpers that the parts of the wizard share.
 */
public class SIWUtility
{
    /**
     * @return the hardware model of the storage system: its ModelNumber, null when unknown
     */
    public static String getModelNumber(JEV_SPSubsystem spSubsystem)
    {
        INaviProperty prop = spSubsystem.getNaviObject().getPropertyByName("ModelNumber");
        return (prop == null) ? null : prop.getValue().getAsString().trim();
    }
}
