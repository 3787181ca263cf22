package com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common;

/**
 * Reads and changes the update interval (seconds) of the management server of a login session.
 */
public class UpdateIntervalAction
{
    private static final String UPDATE_INTERVAL = "UpdateInterval";

    private final HttpLoginSession _session;

    public UpdateIntervalAction(HttpLoginSession session)
    {
        _session = session;
    }

    /**
     * @throws Exception when the server cannot tell
     */
    public int getUpdateInterval() throws Exception
    {
        String value = _session.get(UPDATE_INTERVAL);
        // A 404 means the server has no such setting.
        if (value == null) {
            throw new Exception("The management server gives no update interval");
        }
        // The value is trimmed first; one that is not a whole number throws NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    public void setUpdateInterval(int seconds) throws Exception
    {
        _session.post(UPDATE_INTERVAL, String.valueOf(seconds));
    }
}
