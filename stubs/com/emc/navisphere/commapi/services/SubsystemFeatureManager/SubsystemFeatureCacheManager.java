// Stand-in for the Navisphere cache of subsystem features: finds a feature object of the stand-in storage system by its class.
package com.emc.navisphere.commapi.services.SubsystemFeatureManager;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

import java.util.List;

public class SubsystemFeatureCacheManager
{
    private static final SubsystemFeatureCacheManager _instance = new SubsystemFeatureCacheManager();

    public static SubsystemFeatureCacheManager getInstance()
    {
        return _instance;
    }

    /**
     * @return the feature of that CIM class on the storage system, null when it has none
     */
    public INaviObject getSubsystemFeatureByName(INaviObject subsystemObj, String featureClassName)
    {
        List<ModelObject> features = ((ModelObject)subsystemObj).getObjects(featureClassName);
        return features.isEmpty() ? null : features.get(0);
    }
}
