// Stand-in for the GUI's subsystem information helper: tells the kind of the stand-in storage system from its model number.
package com.emc.navisphere.gui.plugins.utilities;

import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.commapi.interfaces.INaviObject;

public class SubsystemInfo
{
    /** Whether the storage system is an AX series (Piranha) one: its ModelNumber starts with AX. */
    public boolean isPiranhaSubsys(INaviObject subsystemObj)
    {
        return ((ModelObject)subsystemObj).getString("ModelNumber").trim().toUpperCase().startsWith("AX");
    }
}
