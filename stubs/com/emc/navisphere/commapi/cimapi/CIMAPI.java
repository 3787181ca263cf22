// Stand-in for the Navisphere CIM API: queries the objects of the stand-in storage system.
package com.emc.navisphere.commapi.cimapi;

import com.emc.navisphere.commapi.interfaces.INaviInstanceName;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;
import com.emc.navisphere.commapi.util.NaviAPIException;
import com.emc.navisphere.commapi.util.Value;
import com.emc.navisphere.host.ManagementServer;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

import java.util.List;

public class CIMAPI
{
    private static final CIMAPI _instance = new CIMAPI();

    public static CIMAPI getInstance()
    {
        return _instance;
    }

    /** The objects of a class on the current storage system; the model holds every property. */
    public INaviValue[] enumerateInstances(String className, String[] properties)
    {
        return _values(StorageSystem.get().getObjects(className));
    }

    /** The objects of a class on the storage system of the cluster. */
    public INaviValue[] enumerateInstances(String className, String[] properties, ICimomCluster cluster)
        throws NaviAPIException
    {
        if (!(cluster instanceof StorageSystem)) {
            throw new NaviAPIException("No management server to ask for " + className);
        }
        return _values(((StorageSystem)cluster).getObjects(className));
    }

    /**
     * The objects of the result class that the named object is associated with: those of its storage system.
     * Its event monitor agents (EM_SA) are its SPs' agents: a host's monitor gives an IPAddress.
     */
    public INaviValue[] associators(INaviInstanceName name, String assocClass, String resultClass, String[] properties)
    {
        List<ModelObject> objects = ((ModelObject.InstanceName)name).getObject().getObjects(resultClass);
        if ("EM_SA".equals(resultClass)) {
            objects = objects.stream().filter(agent -> agent.getPropertyByName("IPAddress") == null).toList();
        }
        return _values(objects);
    }

    public static INaviObject[] NaviValuesToNaviObjects(INaviValue[] values)
    {
        if (values == null) {
            return null;
        }
        INaviObject[] objects = new INaviObject[values.length];
        for (int i = 0; i < values.length; i++) {
            objects[i] = values[i].getAsObject();
        }
        return objects;
    }

    private static INaviValue[] _values(List<ModelObject> objects)
    {
        return objects.stream().map(Value::new).toList().toArray(new INaviValue[0]);
    }

    /** The objects of a class on the storage system of the cluster; the model holds every property. */
    public INaviValue[] enumerateInstances(String className, String propertyName, ICimomCluster cluster)
        throws NaviAPIException
    {
        return enumerateInstances(className, (String[])null, cluster);
    }

    /**
     * Asks the management server at the URL whether it answers; the stand-in answers at once.
     * @throws NaviAPIException when it does not: no SP's management server is at the URL, or it is down
     */
    public void heartBeat(String url, boolean bSecure, int timeout, Object listener) throws Exception
    {
        ManagementServer server = ManagementServer.at(url);
        if (server == null || !server.isUp()) {
            throw new NaviAPIException("No management server answers at " + url);
        }
    }

    /**
     * Waits up to the seconds for the management servers of every SP of the subsystem's storage
     * system to answer; the model does not change while it waits, so the stand-in answers at once.
     * @return whether they all answer
     */
    public static boolean waitUtilCimomIsUp(INaviObject subsystemObj, int seconds)
    {
        for (ModelObject sp : ((ModelObject)subsystemObj).getObjects("EV_SPDevice")) {
            if (!sp.getBoolean("IsMgmtServerUp")) {
                return false;
            }
        }
        return true;
    }
}
