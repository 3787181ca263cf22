// Stand-in for the Navisphere wrapper of NaviALU_ALUComponent, over one component of a metaLUN of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNaviALU_ALUComponent extends JEV_Wrapper
{
    public JNaviALU_ALUComponent(INaviObject obj)
    {
        super(obj);
    }

    /** The metaLUN of the component: the one with its ALUID. */
    public JNaviALU_ALU[] NaviALU_ALUHasComponents(String[] properties)
    {
        return _related("NaviALU_ALU", JNaviALU_ALU::new, new JNaviALU_ALU[0], "ALUID");
    }

    /** The LUs of the component: the EV_LU objects with its ALUID and ComponentID. */
    public JEV_LU[] NaviALU_ComponentHasLUs(String[] properties)
    {
        return _related("EV_LU", JEV_LU::new, new JEV_LU[0], "ALUID", "ComponentID");
    }
}
