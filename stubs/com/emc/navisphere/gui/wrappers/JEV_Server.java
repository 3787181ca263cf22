// Stand-in for the Navisphere wrapper of EV_Server, the server of one SP of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_Server extends JEV_Wrapper
{
    public JEV_Server(INaviObject obj)
    {
        super(obj);
    }

    /** Whether the server holds an initiator record of a SAN Copy (DMF) array. */
    public boolean IsDMFArrayInitiatorRecord()
    {
        return _obj.getBoolean("IsDMFArrayInitiatorRecord");
    }
}
