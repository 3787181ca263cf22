// Stand-in for the Navisphere factory of the JNavi_HotSparePolicy wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_HotSparePolicyFactory
{
    public static JNavi_HotSparePolicy Create(INaviObject obj)
    {
        return new JNavi_HotSparePolicy(obj);
    }
}
