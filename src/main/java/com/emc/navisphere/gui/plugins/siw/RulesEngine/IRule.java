package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import org.w3c.dom.Node;

/**
 * An install rule: checks one condition of the storage system.
 */
public interface IRule
{
    /**
     * @return true if the rule applies to this storage system
     */
    boolean isRuleValid(RuleMgr mgr, Node node);

    /**
     * @return the status of the rule: 2 passed, 3 failed, 4 warning
     */
    int runRule(RuleMgr mgr, Node node);

    /**
     * Read only when isRuleValid returned true; a rule that is not valid keeps a null message.
     */
    String getRuleMsg();
}
