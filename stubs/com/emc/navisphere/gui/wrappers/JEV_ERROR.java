// Stand-in for the Navisphere wrapper of EV_ERROR, the outcome that a method of the storage system answers.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_ERROR extends JEV_Wrapper
{
    public JEV_ERROR(INaviObject obj)
    {
        super(obj);
    }

    public boolean Success()
    {
        return _obj.getBoolean("Success");
    }

    public String Why()
    {
        return _obj.getString("Why");
    }
}
