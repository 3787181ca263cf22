// Stand-in for the Navisphere top-level object manager: the objects of the storage systems of the domain, from the array description.
package com.emc.navisphere.commapi.services.topLevelObjectManager;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.StorageSystem;

import java.util.ArrayList;
import java.util.List;

public class TopLevelObjectManager
{
    private static final TopLevelObjectManager _instance = new TopLevelObjectManager();

    public static TopLevelObjectManager getInstance()
    {
        return _instance;
    }

    /**
     * The model holds every property, so the properties asked for are not needed.
     * @return the objects of the class in each storage system of the domain: the one described, then
     *         those under its <domain> element
     */
    public static INaviObject[] getTopLevelObjectInstances(String className, String[] properties)
    {
        List<INaviObject> objs = new ArrayList<INaviObject>(StorageSystem.get().getObjects(className));
        for (StorageSystem system : StorageSystem.get().getDomainSystems()) {
            objs.addAll(system.getObjects(className));
        }
        return objs.toArray(new INaviObject[0]);
    }
}
