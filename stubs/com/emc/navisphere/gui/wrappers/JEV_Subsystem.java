// Stand-in for the Navisphere wrapper of EV_Subsystem, over the subsystem object of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

public class JEV_Subsystem extends JEV_Wrapper
{
    public JEV_Subsystem(INaviObject obj)
    {
        super(obj);
    }

    /** The disks of the subsystem; the model holds every property, so the list asked for is not needed. */
    public JEV_DiskDevice[] EV_HasAllDisks(String[] properties)
    {
        return GetAllDisks();
    }

    public JEV_DiskDevice[] GetAllDisks()
    {
        return _all("EV_DiskDevice", JEV_DiskDevice::new, new JEV_DiskDevice[0]);
    }

    public JEV_SPDevice[] GetAllSPs()
    {
        return _all("EV_SPDevice", JEV_SPDevice::new, new JEV_SPDevice[0]);
    }

    public boolean IsFaulted()
    {
        return _obj.getBoolean("IsFaulted");
    }

    /** The fault descriptions of the subsystem: its Status property, the descriptions separated by "|"; none when empty. */
    public String[] GetStatus()
    {
        String status = _obj.getString("Status").trim();
        return status.isEmpty() ? new String[0] : status.split("\\s*\\|\\s*");
    }

    /** The feature with that FeatureID, in the wrapper of its class; null when there is none. */
    public JEV_Wrapper GetFeatureByID(long featureID)
    {
        for (ModelObject obj : _obj.getSystem().getObjects()) {
            if (obj.getPropertyByName("FeatureID") != null && obj.getLong("FeatureID") == featureID) {
                return _wrap(obj);
            }
        }
        return null;
    }

    /** Polls the storage system: its objects give their next readings. */
    public JEV_ERROR Poll(boolean waitTillComplete, boolean bFull, String[] properties, String[] errMsg)
    {
        _obj.getSystem().poll();
        return new JEV_ERROR(_obj.getSystem().newError(true, ""));
    }

    /** The software packages on the storage system. */
    public JEV_NDUSoftwarePackage[] EV_HasSoftwarePackage(String[] properties)
    {
        return _all("EV_NDUSoftwarePackage", JEV_NDUSoftwarePackage::new, new JEV_NDUSoftwarePackage[0]);
    }

    public JEV_AttachedServer[] GetAllAttachedServers()
    {
        return _all("EV_AttachedServer", JEV_AttachedServer::new, new JEV_AttachedServer[0]);
    }

    /** Whether the storage system is an x1-Lite with a single SP. */
    public boolean IsX1LiteNonHA()
    {
        return _obj.getBoolean("IsX1LiteNonHA");
    }

    public long NumberOfCabinets()
    {
        return _obj.getLong("NumberOfCabinets");
    }

    /** The attached server of the SP with that DeviceSuffix; null when there is none. */
    public JEV_AttachedServer GetAttachedServer(long deviceSuffix)
    {
        ModelObject server = _bySuffix("EV_AttachedServer", deviceSuffix);
        return (server == null) ? null : new JEV_AttachedServer(server);
    }

    /** The server (EV_Server) of the SP with that DeviceSuffix; null when there is none. */
    public JEV_Server GetEVServer(long deviceSuffix)
    {
        ModelObject server = _bySuffix("EV_Server", deviceSuffix);
        return (server == null) ? null : new JEV_Server(server);
    }

    private ModelObject _bySuffix(String className, long deviceSuffix)
    {
        for (ModelObject obj : _obj.getObjects(className)) {
            if (obj.getPropertyByName("DeviceSuffix") != null && obj.getLong("DeviceSuffix") == deviceSuffix) {
                return obj;
            }
        }
        return null;
    }

    public boolean IsPowerSavingEnabled()
    {
        return _obj.getBoolean("IsPowerSavingEnabled");
    }

    /** Turns power saving of the storage system on or off. */
    public void setPowerSavingEnabled(boolean enabled)
    {
        _obj.set("IsPowerSavingEnabled", String.valueOf(enabled));
    }
}
