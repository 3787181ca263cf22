// Stand-in for the Navisphere factory of the EV_SnapCopyFeature wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_SnapCopyFeatureFactory
{
    /** The model holds every property, so the properties asked for are not needed. */
    public static JEV_SnapCopyFeature Create(INaviObject obj, String[] properties)
    {
        return new JEV_SnapCopyFeature(obj);
    }
}
