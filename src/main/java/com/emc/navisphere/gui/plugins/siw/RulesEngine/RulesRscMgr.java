package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import java.util.ResourceBundle;

/**
 * The messages of the install rules, from the SIWRules bundle.
 */
public class RulesRscMgr
{
    private static final String BUNDLE_NAME = "SIWRules";

    private final ResourceBundle _bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public String getString(String key)
    {
        return _bundle.getString(key);
    }
}
