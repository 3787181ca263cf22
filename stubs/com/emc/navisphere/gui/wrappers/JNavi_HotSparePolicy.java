// Stand-in for the Navisphere wrapper of Navi_HotSparePolicy, over one hot spare policy of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_HotSparePolicy extends JEV_Wrapper
{
    public JNavi_HotSparePolicy(INaviObject obj)
    {
        super(obj);
    }

    /** The drive type that the policy covers, as the storage system names it. */
    public String DriveTypeAsString()
    {
        return _obj.getString("DriveType");
    }

    public long RawCapacity()
    {
        return _obj.getLong("RawCapacity");
    }

    public long UnusedAmount()
    {
        return _obj.getLong("UnusedAmount");
    }

    public long ReservedAmount()
    {
        return _obj.getLong("ReservedAmount");
    }
}
