/*
 * Reports whether power saving is enabled on the rule helper's subsystem: it returns 2 with a
 * no-action message when power saving is off, 3 when it is on, and 4 when the status cannot be
 * read. The matching message is kept for getRuleMsg.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.PowerSavingHelper;

import org.w3c.dom.Node;

/**
 * Navisphere Power Saving Rule<br>
 * <br>
 * We attempt to check the Power Saving status of the subsystem.<br>
 */
public class DisablePowerSavingRule implements IRule {

    public int runRule(RuleMgr ruleMgr, Node ruleNode) {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        PowerSavingHelper psHelper;
        try {
            // Any exception from building the helper or reading the status goes to the catch,
            // which logs it and reports the state as unknown.
            psHelper = new PowerSavingHelper(_ruleHelper.getSubsystem(), true);
            if (!psHelper.isPowerSavingEnabled()) {
                _ruleMsg = _rscMgr.getString("DISABLE_POWERSAVING_NO_ACTION_REQUIRED");
                return 2;    
            }
        } catch (Exception e) {
            FxCoreLogManager.getCoreLogger(this).error("Cannot check power saving status because: " + e.getMessage());
            _ruleMsg = _rscMgr.getString("DISABLE_POWERSAVING_UNKNOWN");
            return 4;
        }
        // Reached only when the check succeeded and power saving is enabled.
        _ruleMsg = _rscMgr.getString("DISABLE_POWERSAVING_ENABLED");
        return 3;
    }

    public String getRuleMsg() {
        return _ruleMsg;
    }

    /**
     * Sets the helper from the rule manager here too, so it is in place even if runRule has not
     * been called; RuleUtilities decides validity from the rule node.
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode) {
        _ruleHelper = ruleMgr.getRuleHelper();
        return(RuleUtilities.getInstance(_ruleHelper).isRuleValid( ruleNode ) );
    }
    
    private RulesRscMgr _rscMgr = null;
    private RuleHelper  _ruleHelper = null;
    private String      _ruleMsg = "";
}
