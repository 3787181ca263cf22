package com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common;

/**
 * The auto-manage setting of a management server.
 */
public class AutoManageInfo
{
    private final boolean _enabled;

    /**
     * Package-private: outside this package, an instance comes from retrieveAutoManageInfo.
     */
    AutoManageInfo(boolean enabled)
    {
        _enabled = enabled;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }
}
