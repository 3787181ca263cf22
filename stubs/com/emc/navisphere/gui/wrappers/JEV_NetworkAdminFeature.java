// Stand-in for the Navisphere wrapper of EV_NetworkAdminFeature, the network settings of the SPs of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_NetworkAdminFeature extends JEV_Wrapper
{
    public JEV_NetworkAdminFeature(INaviObject obj)
    {
        super(obj);
    }

    /** The network settings of SP A: the EV_SPNetAdmin objects with DeviceSuffix 1. */
    public JEV_SPNetAdmin[] EV_HasSPANetworkAdmin(String[] properties)
    {
        return _ofSP(1);
    }

    /** The network settings of SP B: the EV_SPNetAdmin objects with DeviceSuffix 2. */
    public JEV_SPNetAdmin[] EV_HasSPBNetworkAdmin(String[] properties)
    {
        return _ofSP(2);
    }

    private JEV_SPNetAdmin[] _ofSP(long deviceSuffix)
    {
        return _obj.getObjects("EV_SPNetAdmin").stream().filter(o -> o.getLong("DeviceSuffix") == deviceSuffix)
                .map(JEV_SPNetAdmin::new).toList().toArray(new JEV_SPNetAdmin[0]);
    }
}
