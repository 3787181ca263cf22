// Stand-in for the Navisphere factory of the Navi_SyncFeature wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_SyncFeatureFactory
{
    /** The model holds every property, so the properties asked for are not needed. */
    public static JNavi_SyncFeature Create(INaviObject obj, String[] properties)
    {
        return new JNavi_SyncFeature(obj);
    }
}
