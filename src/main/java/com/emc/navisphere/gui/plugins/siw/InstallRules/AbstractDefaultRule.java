/*
 * Base for rules that share the rule-engine plumbing. The public runRule stores the rule helper,
 * its resource manager and the rule's XML node in protected fields, then calls the subclass's
 * no-argument runRule, which reads those fields and sets ruleMsg.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;

import org.w3c.dom.Node;

/**
 * <p>
 * Abstract Default Rule providing default implementation for certain members
 * </p>
 */
public abstract class AbstractDefaultRule implements IRule {
    protected RulesRscMgr rscMgr = null;
    protected RuleHelper ruleHelper = null;
    /**
     * Starts empty rather than null, so getRuleMsg returns a string even before a subclass sets a
     * message.
     */
    protected String ruleMsg = "";
    protected Node node = null;

    /**
     * Derived classes should implement runRule() instead of this method
     */
    public final int runRule(RuleMgr mgr, Node node) {
        ruleHelper = mgr.getRuleHelper();
        rscMgr = ruleHelper.getSIWRulesRscMgr();
        this.node = node;
        return runRule();
    }

    /**
     * Called only after the fields above are filled; its return value is passed straight back to
     * the rule engine.
     */
    protected abstract int runRule();

    public boolean isRuleValid(RuleMgr mgr, Node node) {
        ruleHelper = mgr.getRuleHelper();
        RuleUtilities rc = RuleUtilities.getInstance(ruleHelper);
        return rc.isRuleValid(node);
    }

    public String getRuleMsg() {
        return ruleMsg;
    }
}
