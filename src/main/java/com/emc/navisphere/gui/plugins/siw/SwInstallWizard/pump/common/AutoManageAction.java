package com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common;

import com.emc.navisphere.commapi.interfaces.INaviObject;

/**
 * Reads and changes the auto-manage setting of the management server of a login session.
 */
public class AutoManageAction
{
    private static final String AUTO_MANAGE = "AutoManageEnabled";

    private final HttpLoginSession _session;

    public AutoManageAction(HttpLoginSession session)
    {
        _session = session;
    }

    /**
     * @throws Exception when the server cannot tell
     */
    public AutoManageInfo retrieveAutoManageInfo() throws Exception
    {
        // A 404 gives null, which is neither value and throws, like any other answer.
        String value = _session.get(AUTO_MANAGE);
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new Exception("The management server gives no auto-manage setting: " + value);
        }
        return new AutoManageInfo(Boolean.parseBoolean(value));
    }

    /**
     * Puts back a setting read before.
     */
    public void setAutoManageInfo(AutoManageInfo info) throws Exception
    {
        // The value is sent as "true" or "false"; a server without the setting throws.
        _session.post(AUTO_MANAGE, String.valueOf(info.isEnabled()));
    }

    /**
     * @param subsystemObj the storage system whose SP's management server the session logs in to
     */
    public void setAutoManageStatus(INaviObject subsystemObj, boolean enabled) throws Exception
    {
        _session.post(AUTO_MANAGE, String.valueOf(enabled));
    }
}
