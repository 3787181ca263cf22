package com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;

/**
 * Lays out the message of a maintenance (pump) task: each section that holds lines, under its
 * title, with its lines indented.
 */
public class PumpTaskMessageFormatter implements IRuleMessageFormatter
{
    private final RuleMessageSection[] _sections;

    public PumpTaskMessageFormatter(RuleMessageSection[] sections)
    {
        _sections = sections;
    }

    public String format()
    {
        // Each call loads the bundle anew to look up the section titles.
        RulesRscMgr rscMgr = new RulesRscMgr();
        StringBuffer msg = new StringBuffer();
        for (RuleMessageSection section : _sections) {
            // An empty section gets no title either, so when all sections are empty the message is
            // an empty string.
            if (section.getMessages().isEmpty()) {
                continue;
            }
            msg.append(rscMgr.getString(section.getTitleKey())).append("\n");
            for (String line : section.getMessages()) {
                msg.append("    ").append(line).append("\n");
            }
        }
        return msg.toString();
    }
}
