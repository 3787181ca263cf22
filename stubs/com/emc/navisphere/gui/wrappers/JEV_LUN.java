// Stand-in for the Navisphere wrapper of EV_LUN, over one LUN of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_LUN extends JEV_Wrapper
{
    public JEV_LUN(INaviObject obj)
    {
        super(obj);
    }

    public String Name()
    {
        return _obj.getString("Name");
    }

    public long LUNNumber()
    {
        return _obj.getLong("LUNNumber");
    }

    /** The SP that owns the LUN now; 0 for none. */
    public long CurrentOwner()
    {
        return _obj.getLong("CurrentOwner");
    }

    public long RAIDType()
    {
        return _obj.getLong("RAIDType");
    }

    public long RAIDGroupID()
    {
        return _obj.getLong("RAIDGroupID");
    }

    public long LUType()
    {
        return _obj.getLong("LUType");
    }

    public long PartitionOffset()
    {
        return _obj.getLong("PartitionOffset");
    }

    public boolean IsPublic()
    {
        return _obj.getBoolean("IsPublic");
    }

    public boolean IsConsumed()
    {
        return _obj.getBoolean("IsConsumed");
    }

    public String ConsumingDriverName()
    {
        return _obj.getString("ConsumingDriverName");
    }

    public boolean IsInCacheDirtyState()
    {
        return _obj.getBoolean("IsInCacheDirtyState");
    }

    public boolean IsBinding()
    {
        return _obj.getBoolean("IsBinding");
    }

    public boolean IsExpanding()
    {
        return _obj.getBoolean("IsExpanding");
    }

    /** The metaLUN component that holds the LUN: the one with its ALUID and ComponentID; none when it gives none. */
    public JNaviALU_ALUComponent[] NaviALU_ComponentHasLUs(String[] properties)
    {
        return _related("NaviALU_ALUComponent", JNaviALU_ALUComponent::new, new JNaviALU_ALUComponent[0],
                        "ALUID", "ComponentID");
    }
}
