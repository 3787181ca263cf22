/*
 * Checks whether the array's write cache is enabled and reports the outcome as a status code plus
 * a message built from a check-result section and a recommendation section. runRule gets the
 * subsystem and rule helper from the RuleMgr, queries CIMServiceUtility, fills the sections, and
 * formats them with PumpTaskMessageFormatter into the text that getRuleMsg returns.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.IRuleMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.PumpTaskMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.RuleMessageSection;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.CIMServiceUtility;

import java.text.MessageFormat;

import org.w3c.dom.Node;

public class WriteCacheRule implements IRule
{
    /**
     * Formatted text of the latest check; null until runRule has run.
     */
    private String _ruleMsg = null;
    private RulesRscMgr _rscMgr = null;
    private IFxCoreLogger _logger;
    public WriteCacheRule()
    {
        _logger = FxCoreLogManager.getInstance().getCoreLogger(this.getClass().getName());
    }

    public String getRuleMsg()
    {
        return _ruleMsg;
    }

    /**
     * Validity is delegated to RuleUtilities for this node; unlike runRule, this sets no fields.
     */
    public boolean  isRuleValid(RuleMgr ruleMgr, Node node)
    {
    	RuleHelper ruleHelper = ruleMgr.getRuleHelper();
    	return RuleUtilities.getInstance(ruleHelper).isRuleValid(node);
    }

    /**
     * Check for the write cache
     */
    public int runRule(RuleMgr ruleMgr, Node node)
    {
        int ruleStatus = -1;

        boolean wcStatus = false;
        
        INaviObject subsystemObj = ruleMgr.getSubsystemObj();
        
        RuleHelper ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = ruleHelper.getSIWRulesRscMgr();

        RuleMessageSection checkStatusSection =
            RuleMessageSection.createCheckResultSection();

        RuleMessageSection recommendationSection =
            RuleMessageSection.createRecommendationSection();

        try
        {
            // An enabled cache fails the rule with status 3 and adds a recommendation naming the
            // action taken from the node's actionName value; a disabled cache passes with 2.
            wcStatus = CIMServiceUtility.isWriteCacheEnabled(subsystemObj);

            if (wcStatus == true)
            {
                ruleStatus = 3;
                checkStatusSection.addMessage(_rscMgr.getString
                                              ("WRITE_CACHE_TASK_ENABLED"));
                recommendationSection.addMessage(MessageFormat.format
                                                 (_rscMgr.getString("WRITE_CACHE_TASK_ENABLED_RECOMMENDATION"),
                                                  new Object[] { ruleHelper.getIValue(node, "actionName") }));
            }
            else
            {
                ruleStatus = 2;
                checkStatusSection.addMessage(_rscMgr.getString
                                              ("WRITE_CACHE_TASK_DISABLED"));
            }
        }
        catch(Exception e)
        {
            // Any exception from the query or the message lookups gives status 4 and is logged; a
            // check message added before the throw stays alongside the error text.
            ruleStatus = 4;
            checkStatusSection.addMessage(_rscMgr.getString("WRITE_CACHE_TASK_INTERNAL_ERROR"));
            _logger.exception(e);
        }

        // Both sections are always passed, so when no recommendation was added the formatter
        // receives an empty one.
        IRuleMessageFormatter formatter =
            new PumpTaskMessageFormatter(new RuleMessageSection[]
                                   {checkStatusSection,
                                    recommendationSection});
        _ruleMsg = formatter.format();

        return ruleStatus;
    }
}
