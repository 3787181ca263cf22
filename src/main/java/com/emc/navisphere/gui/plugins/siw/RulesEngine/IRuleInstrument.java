/*
 * Defines hooks that RuleMgr creates from a rule's instrument attribute, calling preRunRule before
 * the rule runs and postRunRule after it.
 */
package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;

/**
 * Runs before and after a rule.
 */
public interface IRuleInstrument
{
    public enum InstrumentResult { SUCCEED, FAILED, EXCEPTION, UNKOWN }

    /**
     * RuleMgr passes the rule's id as stepString.
     */
    InstrumentResult preRunRule(String stepString, INaviObject subSystemObj);

    /**
     * ruleResult is the status that the rule's runRule returned.
     */
    InstrumentResult postRunRule(int ruleResult, INaviObject subSystemObj);

    String getName();
}
