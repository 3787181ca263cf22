package com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystemFactory;

/**
 * The settings and actions of the storage system that the maintenance (pump) tasks use.
 */
public class CIMServiceUtility
{
    /** The index of SP A, then of SP B, among the SPs of the storage system. */
    public static final int SPA_INDEX = 0;
    public static final int SPB_INDEX = 1;

    /** The time between two polls of a rebooting SP, in milliseconds. */
    private static final long SP_POLL_INTERVAL = 5000;

    public static boolean isWriteCacheEnabled(INaviObject subsystemObj)
    {
        // Each call wraps the storage system anew and reads its current write cache setting.
        return JEV_SPSubsystemFactory.Create(subsystemObj).WriteCacheEnable();
    }

    public static void setWriteCacheStatus(INaviObject subsystemObj, boolean enable)
    {
        JEV_SPSubsystemFactory.Create(subsystemObj).setWriteCacheEnable(enable);
    }

    /**
     * Reboots one SP of the storage system.
     * @param spIndex SPA_INDEX or SPB_INDEX
     * @param bWait whether to return only when the SP is back: polls the storage system until the
     *        management server manages the SP again
     * @throws Exception when the storage system has no such SP or the SP cannot be rebooted
     */
    public static void rebootSP(INaviObject subsystemObj, int spIndex, boolean bWait) throws Exception
    {
        JEV_SPDevice[] sps = RuleHelper.getSPs(JEV_SPSubsystemFactory.Create(subsystemObj));
        // Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
        if (spIndex >= sps.length) {
            throw new Exception("The storage system has no SP of index " + spIndex);
        }
        sps[spIndex].RebootSP();
        if (bWait) {
            RuleHelper helper = RuleHelper.getInstance(subsystemObj);
            // The first poll comes before the first IsManaged read. Another follows every 5
            // seconds, for as long as the SP is not managed.
            helper.subsystemPoll();
            while (!sps[spIndex].IsManaged()) {
                Thread.sleep(SP_POLL_INTERVAL);
                helper.subsystemPoll();
            }
        }
    }
}
