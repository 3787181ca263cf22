// Stand-in for the Navisphere factory of the EV_NetworkAdminFeature wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_NetworkAdminFeatureFactory
{
    /** The model holds every property, so there is nothing to fetch at creation. */
    public static JEV_NetworkAdminFeature Create(INaviObject obj, boolean fetchProperties)
    {
        return new JEV_NetworkAdminFeature(obj);
    }
}
