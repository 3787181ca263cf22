// Stand-in for the GUI's NDU helper: finds the trespassed LUNs among the EV_LUN objects of the stand-in storage system.
package com.emc.navisphere.gui.plugins.utilities;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

import java.util.Vector;

public class NDUHelper
{
    /** The LUNs whose CurrentOwner is not their DefaultOwner: lunId their LUNNumber, strLunNum their Name. */
    public Vector getTrespassedLuns(INaviObject subsystemObj)
    {
        Vector<TrespassedLunInfo> luns = new Vector<TrespassedLunInfo>();
        for (ModelObject lun : ((ModelObject)subsystemObj).getObjects("EV_LUN")) {
            if (!lun.getString("CurrentOwner").equals(lun.getString("DefaultOwner"))) {
                TrespassedLunInfo info = new TrespassedLunInfo();
                info.lunId = lun.getLong("LUNNumber");
                info.strLunNum = lun.getString("Name");
                luns.add(info);
            }
        }
        return luns;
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
