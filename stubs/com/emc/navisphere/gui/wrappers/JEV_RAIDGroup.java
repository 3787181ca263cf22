// Stand-in for the Navisphere wrapper of EV_RAIDGroup, over one RAID group of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_RAIDGroup extends JEV_Wrapper
{
    public JEV_RAIDGroup(INaviObject obj)
    {
        super(obj);
    }

    public long RAIDGroupID()
    {
        return _obj.getLong("RAIDGroupID");
    }

    /** The RAID type code; hot spare RAID groups have the 0x20 bit set. */
    public long RAIDType()
    {
        return _obj.getLong("RAIDType");
    }

    public long NumberOfDisks()
    {
        return _obj.getLong("NumberOfDisks");
    }

    public boolean IsDefragmenting()
    {
        return _obj.getBoolean("IsDefragmenting");
    }

    public boolean IsExpanding()
    {
        return _obj.getBoolean("IsExpanding");
    }

    /** The disks of the RAID group: those with its RAIDGroupID. */
    public JEV_DiskDevice[] EV_HasDisk(String[] properties)
    {
        return _related("EV_DiskDevice", JEV_DiskDevice::new, new JEV_DiskDevice[0], "RAIDGroupID");
    }

    /** The LUNs bound on the RAID group: those with its RAIDGroupID. */
    public JEV_LUN[] EV_HasLun(String[] properties)
    {
        return _related("EV_LUN", JEV_LUN::new, new JEV_LUN[0], "RAIDGroupID");
    }
}
