// Stand-in for the Navisphere resource manager: the messages of a plug-in's resource bundle.
package com.emc.navisphere.gui.common.utilities;

import java.util.ResourceBundle;

public class JNfxResourceManager
{
    private final ResourceBundle _bundle;

    /** @param bundleName the bundle's base name, a .properties file on the class path */
    public JNfxResourceManager(String bundleName)
    {
        _bundle = ResourceBundle.getBundle(bundleName);
    }

    public String getString(String key)
    {
        return _bundle.getString(key);
    }
}
