/*
 * Runs a health check that the NBS service is started by having the connection service run a shell
 * test for the entries 1, 5 and 6 under /proc/driver/nd/devices. runRule first checks degrade mode
 * and returns 6 without running any command. Otherwise it looks up the connection service, builds
 * the nested test with _getCommand, and maps return code 0 to 2 and anything else to 3. Each path
 * leaves its text in _msg, which getRuleMsg returns.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.InstallRules.exceptions.HealthCheckException;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;

import org.w3c.dom.Node;

public class HCNBSServiceStarted implements IRule
{
    /**
     * Stays null until runRule has taken one of its paths, so getRuleMsg returns null before the
     * first run.
     */
    private String _msg;
    private IFxCoreLogger _logger = null;
    private RulesRscMgr _rscMgr = null;
    private IMergedScope _mergedScope;
    private ICUTConnectionService _connectionService;
    
    public int runRule(RuleMgr ruleMgr, Node ruleNode)
    {
        _rscMgr = ruleMgr.getRuleHelper().getSIWRulesRscMgr();
        _logger = FxCoreLogManager.getCoreLogger(this);
        _mergedScope = (IMergedScope)ruleMgr.getRuleHelper().getScope();
        
        // This check sits outside the try block, so the connection service is never fetched when
        // the file side is degraded.
        if (RuleUtilities.checkIsFileScopeDegrade((MergedScope)_mergedScope))
        {
            _logger.warning("The array is in degrade mode, the file component cannot be checked.");

            String msg = _rscMgr.getString("CS_HC_IN_DEGRADE_MODE");
            String title = _rscMgr.getString("CS_NBS_SERVICE_STATUS_HC_TITLE");
            _msg = MessageFormat.format(msg, title);
            return 6;
        }
        
        try
        {
            _connectionService = FxServiceFactory.getService(ICUTConnectionService.class);
            
            if (_connectionService == null)
            {
                throw new Exception("CUTConnectionService is unavailable!");
            }
            
            return _isServiceStarted();            
        }
        catch (Exception e)
        {
            _logger.error("Exception occurred: " + e.getMessage());
            _msg = MessageFormat.format(_rscMgr.getString("CS_HC_INTERNAL_ERROR"), 
                    _rscMgr.getString("CS_NBS_SERVICE_STATUS_HC_TITLE"),
                    RegCustomdata.getInstance().getServiceProviderName());
            return 3;
        }
    }
    
    private int _isServiceStarted() throws HealthCheckException
    {
        String[] filesToTest = {"1", "5", "6"};
        // Starting at index 0 gives one nested test per entry, so _0 is echoed only when all three
        // files exist. The "_" argument goes with that marker, and only return code 0 counts as
        // started.
        String cmd = _getCommand(filesToTest, 0);
        CmdResult result = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd, "_");
        
        if (result.returnCode == 0)
        {
            _msg = _rscMgr.getString("CS_NBS_SERVICE_STATUS_HC_PASSED");
            return 2;
        }
        else
        {
            _msg = _rscMgr.getString("CS_NBS_SERVICE_STATUS_HC_NOT_STARTED");
            return 3;
        }
    }
    
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
    {
        return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
    }

    public String getRuleMsg()
    {
        return _msg;
    }
    
    // Builds nested shell tests that echo _0 only if every device file exists.
    private String _getCommand (String[] filesToTest, int i)
    {
        StringBuilder command = new StringBuilder();
        command.append("if [ -f \"/proc/driver/nd/devices/");
        command.append(filesToTest[i]);
        command.append("\" ]; then ");
        // The last index ends the recursion. For {"1","5","6"} the result is: if [ -f ".../1" ];
        // then if [ -f ".../5" ]; then if [ -f ".../6" ]; then echo _0;else echo _1;fi;else echo
        // _1;fi;else echo _1;fi; so a missing file at any level echoes _1. The array must hold at
        // least one name, because index i is read before the length test.
        if ( i == filesToTest.length-1)
        {
            command.append("echo _0;");
        }
        else
        {
            command.append(_getCommand(filesToTest, i+1));
        }
        command.append("else echo _1;fi;");
        return command.toString();
    }

}
