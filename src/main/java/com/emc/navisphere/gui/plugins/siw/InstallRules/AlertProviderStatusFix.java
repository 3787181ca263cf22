/*
 * Turns the alert provider off as a fix and back on as the matching restore, reporting each
 * outcome as a formatted action-result message. runFix calls
 * AlertProviderAction.setAlertProviderStatus with false and restore calls it with true. Each
 * returns 2 on success and 4 when that call throws, stores its formatted text for getFixMsg or
 * getRestoreMsg, and logs the exception through a logger shared by all instances.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRestore;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.PumpTaskMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.RuleMessageSection;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.AlertProviderAction;

import org.w3c.dom.Node;

public class AlertProviderStatusFix implements IFix, IRestore 
{
    private String _fixMsg;
    private String _restoreMsg;
    /**
     * Set by runFix and reused by restore, which fetches it itself only while it is still null, so
     * restore also works on an instance whose runFix never ran.
     */
    private RulesRscMgr _rscMgr = null;
    private static IFxCoreLogger _logger;

    static
    {
        FxCoreLogManager.getInstance();
        _logger = FxCoreLogManager.getCoreLogger(AlertProviderStatusFix.class.getName());
    }
    
    public int runFix(INaviObject dataObject, Node node) 
    {
        int ret;
        
        _rscMgr = RuleHelper.getInstance(dataObject).getSIWRulesRscMgr();

        // The section holds a single message, success or failure, which the pump-task formatter
        // turns into the stored fix text.
        RuleMessageSection messageSection = RuleMessageSection.createActionResultSection();

        try
        {
            AlertProviderAction.setAlertProviderStatus(dataObject, false);
            ret = 2;
            messageSection.addMessage(_rscMgr.getString("ALERT_PROVIDER_STATUS_FIX_SUCCEED"));
        }
        catch(Exception ex)
        {
            _logger.exception(ex);
            ret = 4;
            messageSection.addMessage(_rscMgr.getString("ALERT_PROVIDER_STATUS_FIX_FAIL"));
        }
        
        _fixMsg = (new PumpTaskMessageFormatter(new RuleMessageSection[]{messageSection})).format();
        
        return ret;
    }

    public String getFixMsg() 
    {
        return _fixMsg;
    }

    public String getRestoreMsg() 
    {
        return _restoreMsg;
    }

    public int restore(INaviObject dataObject, Node node) 
    {
        int ret;
        
        if(_rscMgr == null)
        {
            _rscMgr = RuleHelper.getInstance(dataObject).getSIWRulesRscMgr();
        }

        RuleMessageSection messageSection = RuleMessageSection.createActionResultSection();
        
        try
        {
            AlertProviderAction.setAlertProviderStatus(dataObject, true);
            ret = 2;
            messageSection.addMessage(_rscMgr.getString("ALERT_PROVIDER_STATUS_RESTORE_SUCCEED"));
        }
        catch(Exception ex)
        {
            _logger.exception(ex);
            ret = 4;
            messageSection.addMessage(_rscMgr.getString("ALERT_PROVIDER_STATUS_RESTORE_FAIL"));
        }
        
        // Until restore runs, getRestoreMsg returns null, and getFixMsg likewise returns null
        // before runFix runs.
        _restoreMsg = (new PumpTaskMessageFormatter(new RuleMessageSection[]{messageSection})).format();
        
        return ret;
    }
    
}
