// Stand-in for the Navisphere factory of the Navi_PMSecondaryImage wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_PMSecondaryImageFactory
{
    /** The model holds every property, so the properties asked for are not needed. */
    public static JNavi_PMSecondaryImage Create(INaviObject obj, String[] properties)
    {
        return new JNavi_PMSecondaryImage(obj);
    }
}
