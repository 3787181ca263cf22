/*
 * Turns off an array's write cache as a fix and later turns it back on as a restore, reporting
 * each outcome as a status code and a formatted message. runFix disables the cache through
 * CIMServiceUtility and keeps its text in _fixMsg. restore first queries the cache state, leaves
 * an already enabled cache alone, and otherwise enables it only when one of the first two SPs
 * reports a nonzero write cache size. Both methods build one action-result section, format it with
 * PumpTaskMessageFormatter, and share the resource manager held in _rscMgr.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRestore;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.IRuleMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.PumpTaskMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.RuleMessageSection;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.CIMServiceUtility;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystemFactory;

import org.w3c.dom.Node;

/**
 * Turns off the write cache.
 */
public class WriteCacheFix implements IFix, IRestore
{
    // Fields belong to each object of the class
    private String _fixMsg = null;
    /**
     * Formatted result of the latest restore call; it stays null until restore runs, as _fixMsg
     * does until runFix runs.
     */
    private String _restoreMsg = null;
    /**
     * Set by runFix and reused by restore, which loads it itself when restore is called first on
     * this object.
     */
    private RulesRscMgr _rscMgr = null;
    private IFxCoreLogger _logger;

    public WriteCacheFix()
    {
        _logger = FxCoreLogManager.getInstance().getCoreLogger(this.getClass().getName());
    }
    
    public String getFixMsg()
    {
        return _fixMsg;
    }

    /**
     ======================================== runFix ===============================================
     * <B>Description: </B> Disables the write cache.
     */
    public int runFix(INaviObject subsystemObj, Node fixNode)
    {
        // The initial -1 is always overwritten: 2 when disabling succeeds, or 4 when anything in
        // the try block throws, including the message lookup after the status is set to 2.
        int ruleStatus = -1;

        RuleMessageSection actionSection = RuleMessageSection.createActionResultSection();

        RuleHelper ruleHelper = RuleHelper.getInstance(subsystemObj);
        _rscMgr = ruleHelper.getSIWRulesRscMgr();

        try
        {
            CIMServiceUtility.setWriteCacheStatus(subsystemObj, false);
            ruleStatus = 2;
            actionSection.addMessage(_rscMgr.getString("WRITE_CACHE_TASK_FIX_PASS"));
        }
        catch(Exception e)
        {
            ruleStatus = 4;
            actionSection.addMessage(_rscMgr.getString("WRITE_CACHE_TASK_FIX_INTERNAL_ERROR"));
        }

        // Exactly one action-result section is formatted, holding either the pass text or the
        // internal-error text.
        IRuleMessageFormatter formatter =
            new PumpTaskMessageFormatter(new RuleMessageSection[]
                                   {actionSection});
        _fixMsg = formatter.format();

        return ruleStatus;
    }

    public String getRestoreMsg()
    {
        return _restoreMsg;
    }

    /**
     * <B>Description: </B> Restores the write cache.
     */
    public int restore(INaviObject subsystemObj, Node restoreNode)
    {
        int ruleStatus = -1;

        // Make sure we've initiailized
        if (_rscMgr == null)
        {
            RuleHelper ruleHelper = RuleHelper.getInstance(subsystemObj);
            _rscMgr = ruleHelper.getSIWRulesRscMgr();
        }
        RuleMessageSection actionSection = RuleMessageSection.createActionResultSection();

        // Stays false when the status query throws, so a failed query falls through to the restore
        // attempt below instead of ending the call.
        boolean wcStatus = false;
        try
        {
            wcStatus = CIMServiceUtility.isWriteCacheEnabled(subsystemObj);

            // A cache that is already enabled is left unchanged and still counts as success with
            // status 2, with a warning logged.
            if (wcStatus == true)
            {
                _logger.warning
                    ("The write cache has been enabled while restoring. No action taken.");
                ruleStatus = 2;
                actionSection.addMessage(_rscMgr.getString
                                         ("WRITE_CACHE_TASK_RESTORE_OUTSIDE_NST"));
            }
        }
        catch(Exception e)
        {
            _logger.exception
                ("Exception while checking the write cache status at restoring.", e);
            // do nothing in case of exception. let the script run.
        }

        if (wcStatus == false)
        {
            try
            {
                JEV_SPDevice[] spDevices =
                    RuleHelper.getSPs(JEV_SPSubsystemFactory.Create(subsystemObj));

                // A null or empty SP list gives status 4 with the internal-error text, and the
                // cache is not enabled.
                if (spDevices != null && spDevices.length != 0)
                {
                    // Only re-enable if we find at least one SP has the write cache set to a valid size
                    boolean firstSpHasCache = spDevices[0].WriteCacheSize() > 0;
                    boolean secondSpHasCache = false;
                    // Only the first two SPs are examined: sizes 0 and 512 make the second one
                    // qualify, so the cache is enabled with status 2, while 0 and 0 give status 3
                    // and no change.
                    if (spDevices.length > 1)
                    {
                        secondSpHasCache = spDevices[1].WriteCacheSize() > 0;
                    }

                    // If none of the spDevices were non-zero, we do not know what the
                    // write cache size is supposed to be, so only warn and move on.
                    if (!firstSpHasCache && !secondSpHasCache)
                    {
                        ruleStatus = 3;
                        actionSection.addMessage(_rscMgr.getString("WRITE_CACHE_TASK_SIZE_ZERO"));
                    }
                    else
                    {
                        CIMServiceUtility.setWriteCacheStatus(subsystemObj, true);
                        ruleStatus = 2;
                        actionSection.addMessage(_rscMgr.getString("WRITE_CACHE_TASK_RESTORE_PASS"));
                    }
                }
                else
                {
                    ruleStatus = 4;
                    actionSection.addMessage
                        (_rscMgr.getString("WRITE_CACHE_TASK_RESTORE_INTERNAL_ERROR"));
                }
            }
            catch(Exception e)
            {
                _logger.exception("Exception while restoring the write cache.", e);
                ruleStatus = 4;
                actionSection.addMessage
                    (_rscMgr.getString("WRITE_CACHE_TASK_RESTORE_INTERNAL_ERROR"));
            }
        }

        // Every branch above assigns 2, 3 or 4 before this point, and the single section is
        // formatted the same way as in runFix.
        IRuleMessageFormatter formatter =
            new PumpTaskMessageFormatter(new RuleMessageSection[]
                                   {actionSection});
        _restoreMsg = formatter.format();

        return ruleStatus;
    }

} // class
