// Stand-in for the GUI's operating environment utility: the revision of the running FLARE of the stand-in storage system.
package com.emc.navisphere.gui.plugins.utilities;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;

public class OperatingEnvUtility
{
    /** @return the revision of the active operating environment: the subsystem's Revision, null when unknown */
    public static String getActiveOperatingEnvRevision(INaviObject subsystemObj)
    {
        INaviProperty prop = subsystemObj.getPropertyByName("Revision");
        return (prop == null) ? null : prop.getValue().getAsString().trim();
    }
}
