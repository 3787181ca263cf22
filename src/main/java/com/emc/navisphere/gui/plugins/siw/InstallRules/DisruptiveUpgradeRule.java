/*
 * Install rule that applies only to a system with exactly one storage processor, and runRule
 * returns 4 every time it is called. isRuleValid must be called before runRule. A failed SP lookup
 * there sets _isInternalError and makes the rule valid, and runRule then stores the internal-error
 * message; otherwise runRule leaves _ruleMsg as it was.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;

import org.w3c.dom.Node;

public class DisruptiveUpgradeRule implements IRule {
    /**
     * Set only by isRuleValid when getSPs throws; runRule reads it to decide whether to store a
     * message.
     */
    private boolean _isInternalError = false;
    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null;
    private IFxCoreLogger _logger;

    public DisruptiveUpgradeRule() {
	FxCoreLogManager.getInstance();
	_logger = FxCoreLogManager.getCoreLogger(this.getClass().getName());
    }

    /* (non-Javadoc)
     * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#runRule(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr, org.w3c.dom.Node)
     */
    public int runRule(RuleMgr ruleMgr, Node node) {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();

        if(_isInternalError){
            _ruleMsg = _rscMgr.getString("INSTALL_RULES_DISRUPTIVE_UPGRADE_INTERNAL_ERROR");
        }
        return 4;
    }
    
    public String getRuleMsg() {
        return _ruleMsg;
    }

    /* (non-Javadoc)
     * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr, org.w3c.dom.Node)
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
        boolean ret = false;
        JEV_SPDevice[] spDevices = null;

        try {
            spDevices = ruleMgr.getRuleHelper().getSPs();
        }
        catch (Exception e){
            _isInternalError = true;
            //Internal error implies that we have to warn the user. Return that rule is valid
            _logger.warning("Failed to get SPs. " + e.getMessage());
            return true;
        }

        if(spDevices != null) {
            // A null SP array leaves the result false; for example, two SPs give false and one SP
            // gives true.
            ret = (spDevices.length == 1);
        }

        return ret;
    }
}
