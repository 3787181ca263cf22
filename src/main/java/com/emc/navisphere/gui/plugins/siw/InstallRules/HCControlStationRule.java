/*
 * Abstract base for control-station health checks. runRule loads the rule manager, resource
 * manager, CUT connection service and merged scope into protected fields, then calls the
 * subclass's checkHealth and returns its result. Before that, it returns 6 with a degrade-mode
 * message when the file scope is degraded. Any exception from checkHealth becomes 3, with an
 * internal-error message and instructions. Subclasses can rely on those fields only inside
 * checkHealth, and should report failures through prepareFailingMessages so that message and
 * instruction keys stay paired.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.logging.LoggerFactory;
import com.emc.navisphere.mergedScope.scope.MergedScope;

import java.text.MessageFormat;

import org.w3c.dom.Node;

/**
 * This rule serves as base class for specific health check rules that verify the control station.
 * Real health check code should be implemented by real rule
 * 
 */
public abstract class HCControlStationRule implements IRule {
    
    protected IFxCoreLogger logger;
    /**
     * Subclass should check the health element at file side via CUT connection
     */
    protected abstract int checkHealth() throws Exception;
    
    public int runRule(RuleMgr mgr, Node node) {
         // The logger is created per run, so it is null until runRule has been called.
         logger = LoggerFactory.getCoreLogger(this);
         ruleMgr = mgr;
         RuleHelper ruleHelper = mgr.getRuleHelper();
         rulesRscMgr = ruleHelper.getSIWRulesRscMgr();
         cutConnectionService = (ICUTConnectionService) FxServiceFactory.getService("CUTConnectionService");
         
         mergedScope = (MergedScope) ruleHelper.getScope();
         
         // check if the file scope is degrade
         if (RuleUtilities.checkIsFileScopeDegrade(mergedScope)) {
             logger.warning("The array is degraded, so the file component cannot be checked.");
             // The title becomes argument {0} of the degrade-mode message.
             this.prepareFailingMessages("CS_HC_IN_DEGRADE_MODE", this.getTitle());
             return 6;
         }
         
         try {
             return checkHealth();
             
         }  catch (Exception e) {
             logger.exception(e);
             ruleMsg = MessageFormat.format(rulesRscMgr.getString("CS_HC_INTERNAL_ERROR2"),this.getTitle());
             RuleUtilities.setInstructions(ruleMgr, getId(), "CS_HC_INTERNAL_ERROR_INSTRUCTION");
             return 3;
         } 
    }
    
    public boolean isRuleValid(RuleMgr mgr, Node node) {
        RuleHelper ruleHelper = mgr.getRuleHelper();
        // check if the file array is alive
        return RuleUtilities.isFileOrUnifiedScope(ruleHelper.getScope());
    }
    
    public String getRuleMsg() {
        return ruleMsg;
    }
    
    protected abstract String getId();
    
    protected abstract String getTitle();
    
    /**
     * Formats the message at messageKey with args and registers instructions under the same key
     * plus _INSTRUCTION, e.g. key X uses X_INSTRUCTION, so every failure key needs a matching
     * instruction entry.
     */
    protected void prepareFailingMessages(String messageKey, Object... args) {
        ruleMsg = MessageFormat.format(rulesRscMgr.getString(messageKey), args);
        RuleUtilities.setInstructions(ruleMgr, getId(), messageKey + "_INSTRUCTION");
    }
    
    protected RulesRscMgr rulesRscMgr;
    protected RuleMgr ruleMgr;
    protected String ruleMsg;
    protected ICUTConnectionService cutConnectionService;
    protected MergedScope mergedScope;
    
}
