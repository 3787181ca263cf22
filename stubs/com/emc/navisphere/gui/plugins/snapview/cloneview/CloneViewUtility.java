// Stand-in for the SnapView clone plug-in's utility: finds the clone feature of the stand-in storage system.
package com.emc.navisphere.gui.plugins.snapview.cloneview;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.services.SubsystemFeatureManager.SubsystemFeatureCacheManager;

public class CloneViewUtility
{
    /** @return the clone feature (EV_CloneFeature) of the subsystem; null when the storage system has none */
    public static CloneFeatureWrapper GetCloneFeature(INaviObject subsystemObj)
    {
        INaviObject feature = SubsystemFeatureCacheManager.getInstance().getSubsystemFeatureByName(subsystemObj, "EV_CloneFeature");
        return feature == null ? null : new CloneFeatureWrapper(feature);
    }
}
