// Stand-in for the Navisphere wrapper of EM_SPEvent, an event of an SP's log with the SP's extended status.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEM_SPEvent extends JEV_Wrapper
{
    public JEM_SPEvent(INaviObject obj)
    {
        super(obj);
    }

    public long SenseKey()
    {
        return Long.decode(_obj.getString("SenseKey").trim());
    }

    public long ExtendedCode1()
    {
        return Long.decode(_obj.getString("ExtendedCode1").trim());
    }

    public long ExtendedCode2()
    {
        return Long.decode(_obj.getString("ExtendedCode2").trim());
    }
}
