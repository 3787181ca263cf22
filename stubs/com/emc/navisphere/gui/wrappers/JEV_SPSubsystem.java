// Stand-in for the Navisphere wrapper of the SP subsystem, over the subsystem object of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

import java.util.List;

public class JEV_SPSubsystem extends JEV_Subsystem
{
    public JEV_SPSubsystem(INaviObject obj)
    {
        super(obj);
    }

    public JEV_LUN[] EV_HasLUN(String[] properties)
    {
        return _all("EV_LUN", JEV_LUN::new, new JEV_LUN[0]);
    }

    public JEV_ConcreteLU[] EV_HasConcreteLU(String[] properties)
    {
        return _all("EV_ConcreteLU", JEV_ConcreteLU::new, new JEV_ConcreteLU[0]);
    }

    public JEV_LU[] EV_HasLU(String[] properties)
    {
        return _all("EV_LU", JEV_LU::new, new JEV_LU[0]);
    }

    /** Turns statistics logging on or off on one SP: spIndex 1 is the first EV_SPDevice, 2 the second. */
    public JEV_ERROR SetStatisticsLoggingState(boolean enabled, int spIndex)
    {
        List<ModelObject> sps = _obj.getObjects("EV_SPDevice");
        if (spIndex < 1 || spIndex > sps.size()) {
            return new JEV_ERROR(_obj.getSystem().newError(false, "No SP " + spIndex));
        }
        sps.get(spIndex - 1).set("IsStatisticsLoggingEnabled", String.valueOf(enabled));
        return new JEV_ERROR(_obj.getSystem().newError(true, ""));
    }

    public boolean WriteCacheEnable()
    {
        return _obj.getBoolean("WriteCacheEnable");
    }

    /** Turns the write cache of the storage system on or off. */
    public void setWriteCacheEnable(boolean enable)
    {
        _obj.set("WriteCacheEnable", String.valueOf(enable));
    }

    public boolean IsNonHA()
    {
        return _obj.getBoolean("IsNonHA");
    }
}
