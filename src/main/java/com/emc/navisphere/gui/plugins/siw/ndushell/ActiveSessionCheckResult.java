package com.emc.navisphere.gui.plugins.siw.ndushell;

import java.util.List;

/**
 * The users logged in on the shell of one SP, as far as the check could tell.
 */
public class ActiveSessionCheckResult
{
    private final boolean _checkSuccess;
    private final List<String> _loggedUsers;

    /**
     * @param loggedUsers the users logged in on the SP; null when the check failed
     */
    public ActiveSessionCheckResult(List<String> loggedUsers)
    {
        // Success is derived from the list, so a null list always means a failed check.
        _checkSuccess = loggedUsers != null;
        _loggedUsers = loggedUsers;
    }

    public boolean isCheckSuccess()
    {
        return _checkSuccess;
    }

    public boolean hasActiveSession()
    {
        // A failed check reports no active session; the success test also keeps the null list from
        // being read.
        return _checkSuccess && !_loggedUsers.isEmpty();
    }

    public List<String> getLoggedUser()
    {
        // null when the check failed.
        return _loggedUsers;
    }
}
