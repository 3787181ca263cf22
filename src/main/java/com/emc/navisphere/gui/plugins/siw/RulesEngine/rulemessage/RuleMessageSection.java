/*
 * Holds a section's title key, fixed by one of four factory methods, and a list of lines that
 * grows until cleared; the pump task formatter prints the title through the rules bundle and skips
 * any section whose list is empty.
 */
package com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One titled part of a rule's message (the check result, the recommendation, ...) and the
 * lines it holds.
 */
public class RuleMessageSection
{
    private final String _titleKey;
    private final List<String> _messages = new ArrayList<String>();

    /**
     * Private, so each section's title comes from one of the factories below.
     */
    private RuleMessageSection(String titleKey)
    {
        _titleKey = titleKey;
    }

    public static RuleMessageSection createCheckResultSection()
    {
        return new RuleMessageSection("RULE_MESSAGE_SECTION_CHECK_RESULT");
    }

    public static RuleMessageSection createRecommendationSection()
    {
        return new RuleMessageSection("RULE_MESSAGE_SECTION_RECOMMENDATION");
    }

    public static RuleMessageSection createActionResultSection()
    {
        return new RuleMessageSection("RULE_MESSAGE_SECTION_ACTION_RESULT");
    }

    public static RuleMessageSection createNoteSection()
    {
        return new RuleMessageSection("RULE_MESSAGE_SECTION_NOTE");
    }

    public void addMessage(String msg)
    {
        _messages.add(msg);
    }

    public void clearMessage()
    {
        _messages.clear();
    }

    /** @return the message key of the section's title */
    public String getTitleKey()
    {
        return _titleKey;
    }

    public List<String> getMessages()
    {
        // Returns the live list, not a copy: a caller's change alters the section itself.
        return _messages;
    }
}
