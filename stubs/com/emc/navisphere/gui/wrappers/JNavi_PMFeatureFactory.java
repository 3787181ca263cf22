// Stand-in for the Navisphere factory of the Navi_PMFeature wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_PMFeatureFactory
{
    /** The model holds every property, so the properties asked for are not needed. */
    public static JNavi_PMFeature Create(INaviObject obj, String[] properties)
    {
        return new JNavi_PMFeature(obj);
    }
}
