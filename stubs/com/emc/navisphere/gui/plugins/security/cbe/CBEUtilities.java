// Stand-in for the controller-based encryption utilities: the encryption state and key store backup status of the subsystem.
package com.emc.navisphere.gui.plugins.security.cbe;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_ExpandableSubsystem;
import com.emc.navisphere.host.ModelObject;

public class CBEUtilities
{
    /** The key store backup status that asks for the backup to be retrieved. */
    public static final int KEYSTORE_BACKUP_STATUS_RETRIEVAL_REQUIRED = 2;

    public static boolean isEncryptionActivated(INaviObject subsystemObj)
    {
        return ((ModelObject)subsystemObj).getBoolean("IsEncryptionActivated");
    }

    public static int getBackupStatusInt(JEV_ExpandableSubsystem subsystem)
    {
        return (int)((ModelObject)subsystem.getNaviObject()).getLong("KeystoreBackupStatus");
    }
}
