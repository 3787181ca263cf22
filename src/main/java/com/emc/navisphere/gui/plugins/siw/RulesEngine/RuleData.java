package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import java.util.ArrayList;

/**
 * What one rule finds out and hands on to the others of the same storage system.
 */
public class RuleData
{
    private ArrayList _attachedHostNodes = null;

    /** Keeps the attached hosts that the HA validation read. */
    public void setAttachedHostNodes(ArrayList attachedHostNodes)
    {
        _attachedHostNodes = attachedHostNodes;
    }
}
