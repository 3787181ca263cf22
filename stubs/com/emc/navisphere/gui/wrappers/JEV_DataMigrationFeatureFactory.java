// Stand-in for the Navisphere factory of the EV_DataMigrationFeature wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_DataMigrationFeatureFactory
{
    /** The model holds every property, so the properties asked for are not needed. */
    public static JEV_DataMigrationFeature Create(INaviObject obj, String[] properties)
    {
        return new JEV_DataMigrationFeature(obj);
    }
}
