// Stand-in for the Navisphere wrapper of NaviALU_ALU, over one metaLUN of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNaviALU_ALU extends JEV_Wrapper
{
    public JNaviALU_ALU(INaviObject obj)
    {
        super(obj);
    }

    public String ALUID()
    {
        return _obj.getString("ALUID");
    }

    public long LUNNumber()
    {
        return _obj.getLong("LUNNumber");
    }

    public String NiceName()
    {
        return _obj.getString("NiceName");
    }

    /** The components of the metaLUN: those with its ALUID. */
    public JNaviALU_ALUComponent[] NaviALU_ALUHasComponents(String[] properties)
    {
        return _related("NaviALU_ALUComponent", JNaviALU_ALUComponent::new, new JNaviALU_ALUComponent[0], "ALUID");
    }
}
