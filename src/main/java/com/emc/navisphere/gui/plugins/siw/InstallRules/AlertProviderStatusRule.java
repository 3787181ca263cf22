/*
 * Reports whether the subsystem's alert provider is enabled, adding a recommendation that names an
 * action taken from the rule's XML node. isRuleValid first applies the generic node checks and
 * asks whether the subsystem supports an alert provider only when those pass. runRule queries the
 * enabled state: enabled gives 3 with a check message and a recommendation, disabled gives 2 with
 * a pass message, and any exception gives 4 with an internal-error message and a log entry. Both
 * message sections are merged into one formatted string that getRuleMsg returns.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.PumpTaskMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.RuleMessageSection;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.AlertProviderAction;

import java.text.MessageFormat;

import org.w3c.dom.Node;

public class AlertProviderStatusRule implements IRule 
{
    private String _ruleMsg = null;
    private RulesRscMgr _rscMgr = null;
    private static IFxCoreLogger _logger;

    static
    {
        FxCoreLogManager.getInstance();
        _logger = FxCoreLogManager.getCoreLogger(AlertProviderStatusRule.class.getName());
    }
    
    /**
     * Return TRUE if rule is valid for this environment.
     * Return FALSE if rule is inappropriate for current environment.
     */
    public boolean isRuleValid(RuleMgr mgr, Node node) 
    {
        RuleUtilities rc = RuleUtilities.getInstance(mgr.getRuleHelper());
        
        // Validate the rule generally first
        boolean bRuleIsValid = rc.isRuleValid(node);
        
        // Check if alert provider is supported on the Clariion
        if(bRuleIsValid)
        {
            // Inside this branch bRuleIsValid is already true, so the result equals the support
            // check; the support query is skipped whenever the generic checks fail.
            boolean alertProviderSupported = AlertProviderAction.isAlertProviderSupported(mgr.getSubsystemObj());
            bRuleIsValid = bRuleIsValid && alertProviderSupported;
        }

        return bRuleIsValid;
    }

    /**
     * Execute the AlertProviderStatus Rule.
     */
    public int runRule(RuleMgr mgr, Node node)  
    {
        // The initial 2 is overwritten on every path through the try block.
        int ret = 2;
        _rscMgr = mgr.getRuleHelper().getSIWRulesRscMgr();
        RuleHelper ruleHelper = mgr.getRuleHelper();

        RuleMessageSection checkResultSection = RuleMessageSection.createCheckResultSection();
        RuleMessageSection recommendationSection = RuleMessageSection.createRecommendationSection();
        
        try
        {
            if(AlertProviderAction.isAlertProviderEnabled(mgr.getSubsystemObj()))
            {
                // Alert Provider is enabled.
                ret = 3;
                checkResultSection.addMessage(_rscMgr.getString("ALERT_PROVIDER_STATUS_CHECK_ENABLED"));
                // The recommendation text's {0} placeholder is filled with the node's actionName
                // value as returned by ruleHelper.getIValue.
                recommendationSection.addMessage(MessageFormat.format(
                                                        _rscMgr.getString("ALERT_PROVIDER_STATUS_CHECK_ENABLED_RECOMMENDATION"), 
                                                        new Object[]{
                                                        ruleHelper.getIValue(node, "actionName")}));                
            }
            else
            {
                ret = 2;
                checkResultSection.addMessage(_rscMgr.getString("ALERT_PROVIDER_STATUS_CHECK_PASS"));
            }
        }
        catch(Exception ex)
        {
            ret = 4;
            checkResultSection.addMessage(_rscMgr.getString("ALERT_PROVIDER_STATUS_CHECK_INTERNAL_ERROR"));
            _logger.exception(ex);
        }
        
        // Both sections go to the formatter in check-then-recommendation order; on the pass and
        // error paths the recommendation section has no messages.
        _ruleMsg = (new PumpTaskMessageFormatter(
                            new RuleMessageSection[]{checkResultSection, recommendationSection}
                        )).format();
        
        return ret;
    }

    public String getRuleMsg() 
    {
        return _ruleMsg;
    }

}
