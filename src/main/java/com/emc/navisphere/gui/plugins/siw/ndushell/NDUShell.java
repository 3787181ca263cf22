package com.emc.navisphere.gui.plugins.siw.ndushell;

import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The shells of the SPs of a storage system, where the NDU runs.
 */
public class NDUShell
{
    private final JEV_SPDevice[] _sps;

    /**
     * @throws NDUShellException when the storage system has no SP
     */
    public NDUShell(JEV_Subsystem subsystem) throws NDUShellException
    {
        _sps = subsystem.GetAllSPs();
        // Refusing an SP-less storage system here means getActiveLoginStatus always returns at
        // least one result.
        if (_sps.length == 0) {
            throw new NDUShellException("The storage system has no SP shell");
        }
    }

    /**
     * @return for each SP, in the order SP A, SP B, the users logged in on its shell
     */
    public ActiveSessionCheckResult[] getActiveLoginStatus()
    {
        // One result per SP, in the order GetAllSPs returns them.
        ActiveSessionCheckResult[] results = new ActiveSessionCheckResult[_sps.length];
        for (int i = 0; i < _sps.length; i++) {
            // A failure on one SP gives that SP a failed result and does not stop the check of the
            // others.
            results[i] = new ActiveSessionCheckResult(_loggedUsers(i));
        }
        return results;
    }

    /**
     * @return the users logged in on the shell of the SP, null when its shell cannot tell
     */
    private List<String> _loggedUsers(int spIndex)
    {
        try {
            List<String> users = new ArrayList<String>();
            // Users are comma separated; blank entries are skipped, so an empty answer gives an
            // empty list (no one logged in), and "a, b" gives a and b.
            for (String user : _sps[spIndex].LoggedUsers().split(",")) {
                if (!user.isBlank()) {
                    users.add(user.trim());
                }
            }
            return users;
        } catch (IllegalStateException e) {
            // The SP is logged by its 1-based number.
            JNfxLog.ERROR("Cannot read the logins of SP " + (spIndex + 1) + ": " + e.getMessage(),
                          "NDUShell._loggedUsers()");
            return null;
        }
    }
}
