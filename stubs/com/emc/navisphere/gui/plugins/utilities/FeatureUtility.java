// Stand-in for the Navisphere feature utility: finds a feature of the stand-in storage system by its FeatureID.
package com.emc.navisphere.gui.plugins.utilities;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.gui.wrappers.JEV_Wrapper;

public class FeatureUtility
{
    /** @return the feature object with that FeatureID, null when the storage system has none */
    public static INaviObject getFeatureByID(INaviObject subsystemObj, int featureID)
    {
        JEV_Wrapper feature = new JEV_Subsystem(subsystemObj).GetFeatureByID(featureID);
        return feature == null ? null : feature.getNaviObject();
    }
}
