package com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage;

/**
 * Lays out the message of a rule, a fix or a restore.
 */
public interface IRuleMessageFormatter
{
    /**
     * Answers the whole message text, ready to show.
     */
    String format();
}
