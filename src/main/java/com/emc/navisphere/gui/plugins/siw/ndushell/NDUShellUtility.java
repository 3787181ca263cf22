package com.emc.navisphere.gui.plugins.siw.ndushell;

import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;

/**
 * Helpers over the SPs' NDU state.
 */
public class NDUShellUtility
{
    /**
     * @return whether no NDU is in progress on any SP of the storage system
     * @throws NDUShellException when the NDU state of an SP cannot be read
     */
    public static boolean isNDUDone(JEV_Subsystem subsystem) throws NDUShellException
    {
        try {
            // Stops at the first SP with an NDU in progress; a storage system with no SP returns
            // true.
            for (JEV_SPDevice sp : subsystem.GetAllSPs()) {
                if (sp.IsNDUInProgress()) {
                    return false;
                }
            }
            return true;
        } catch (IllegalStateException e) {
            throw new NDUShellException(e.getMessage());
        }
    }
}
