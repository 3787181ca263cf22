package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import java.util.ResourceBundle;

/**
 * The messages of the install rules, from the SIWRules bundle.
 */
public class RulesRscMgr
{
    private static final String BUNDLE_NAME = "SIWRules";

    /**
     * The bundle is loaded with each instance; a missing SIWRules bundle throws
     * MissingResourceException at construction.
     */
    private final ResourceBundle _bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * @return the message of the key; a key that the bundle lacks answers itself
     */
    public String getString(String key)
    {
        return _bundle.containsKey(key) ? _bundle.getString(key) : key;
    }
}
