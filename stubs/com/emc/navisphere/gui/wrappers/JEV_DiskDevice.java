// Stand-in for the Navisphere wrapper of EV_DiskDevice, over one disk of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_DiskDevice extends JEV_Wrapper
{
    public JEV_DiskDevice(INaviObject obj)
    {
        super(obj);
    }

    public String Name()
    {
        return _obj.getString("Name");
    }

    public boolean IsFaulted()
    {
        return _obj.getBoolean("IsFaulted");
    }

    public boolean IsRemoved()
    {
        return _obj.getBoolean("IsRemoved");
    }

    public boolean IsEmpty()
    {
        return _obj.getBoolean("IsEmpty");
    }

    public long DiskState()
    {
        return _obj.getLong("DiskState");
    }

    public String DGPartNumber()
    {
        return _obj.getString("DGPartNumber");
    }

    public String ProductRevision()
    {
        return _obj.getString("ProductRevision");
    }

    /**
     * Converts the raw DriveType of the disk into its drive class:
     * 1 for the ATA family (ATA and SATA drives), the raw code otherwise.
     */
    public long DiskDriveTypeConvert(int driveType)
    {
        final int ATA = 1, SATA = 4;
        return (driveType == ATA || driveType == SATA) ? ATA : driveType;
    }

    public boolean IsHotSpareActive()
    {
        return _obj.getBoolean("IsHotSpareActive");
    }

    public boolean IsSystemDrive()
    {
        return _obj.getBoolean("IsSystemDrive");
    }

    /** The RAID group of the disk; -1 when it is in none. */
    public long RAIDGroupID()
    {
        return _obj.getLong("RAIDGroupID");
    }

    /** The RAID group with the disk's RAIDGroupID, null when there is none. */
    public JEV_RAIDGroup GetRAIDGroup()
    {
        JEV_RAIDGroup[] groups = _related("EV_RAIDGroup", JEV_RAIDGroup::new, new JEV_RAIDGroup[0], "RAIDGroupID");
        return (groups.length == 0) ? null : groups[0];
    }

    /** The reads counter of the disk: a reading, one per poll. */
    public long Reads()
    {
        return _obj.getLong("Reads");
    }

    public long Writes()
    {
        return _obj.getLong("Writes");
    }

    public boolean IsVaultDrive()
    {
        return _obj.getBoolean("IsVaultDrive");
    }
}
