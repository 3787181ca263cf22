// Stand-in for the GUI's NDU helper: finds the trespassed LUNs among the EV_LUN objects of the stand-in storage system, and reads packages.
package com.emc.navisphere.gui.plugins.utilities;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

import java.util.Vector;

public class NDUHelper
{
    /**
     * The LUNs whose CurrentOwner is not their DefaultOwner: lunId their LUNNumber, strLunNum their Name,
     * the owners as SP names, and the HostName and DeviceID that the LUN gives (null when it gives none).
     */
    public Vector getTrespassedLuns(INaviObject subsystemObj)
    {
        Vector<TrespassedLunInfo> luns = new Vector<TrespassedLunInfo>();
        for (ModelObject lun : ((ModelObject)subsystemObj).getObjects("EV_LUN")) {
            if (!lun.getString("CurrentOwner").equals(lun.getString("DefaultOwner"))) {
                TrespassedLunInfo info = new TrespassedLunInfo();
                info.lunId = lun.getLong("LUNNumber");
                info.strLunNum = lun.getString("Name");
                info.strCurrSP = _spName(lun.getString("CurrentOwner"));
                info.strDefaultSP = _spName(lun.getString("DefaultOwner"));
                info.strHostName = _optional(lun, "HostName");
                info.strDeviceID = _optional(lun, "DeviceID");
                luns.add(info);
            }
        }
        return luns;
    }

    /** The SP that an owner number stands for: 1 SP A, 2 SP B; another number (0: none) as it is. */
    private static String _spName(String owner)
    {
        return "1".equals(owner.trim()) ? "SP A" : "2".equals(owner.trim()) ? "SP B" : owner;
    }

    /** The property that the file may leave out: null then. */
    private static String _optional(ModelObject obj, String name)
    {
        return (obj.getPropertyByName(name) == null) ? null : obj.getString(name);
    }

    /** The name of a software package: its Name. */
    public String getPackageName(INaviObject pkg)
    {
        return ((ModelObject)pkg).getString("Name");
    }

    /** The revision of a software package: its Revision, such as 03.24.220.5.056. */
    public String getPackageRevision(INaviObject pkg)
    {
        return ((ModelObject)pkg).getString("Revision");
    }

    /**
     * @return the suffix of the SP that the management session is connected to, the first EV_SPDevice:
     *         the last letter of its Name, 0 for SP A, 1 for SP B; -1 when the storage system has no SP
     */
    public int getSPDeviceSuffix(INaviObject subsystemObj)
    {
        for (ModelObject sp : ((ModelObject)subsystemObj).getObjects("EV_SPDevice")) {
            String name = sp.getString("Name").trim();
            return Character.toUpperCase(name.charAt(name.length() - 1)) - 'A';
        }
        return -1;
    }
}
