package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;

import org.w3c.dom.Node;

/**
 * 
 * A customized rule that only gives notice, without any further action. Its validity is decided by
 * the rule node; running it always gives the same fixed result and no rule message.
 */
public class NotificationRule implements IRule
{

    /**
     * Constructs a NotificationRule. 
     */
    public NotificationRule()
    {
        super();
    }


    /**
     * @return 4
     */
    public int runRule(RuleMgr ruleMgr, Node ruleNode)
    {
        // The result is fixed, and neither argument is read.
        return 4;
    }
    

    /**
     * @return null
     */
    public String getRuleMsg()
    {
        return null;
    }

    
    /**
     * @return whether the rule node is valid
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
    {
        // Only the rule node decides validity; no storage system state is checked.
        RuleUtilities ruleUtilities = RuleUtilities.getInstance(ruleMgr.getRuleHelper());
        return ruleUtilities.isRuleValid(ruleNode);
    }
}
