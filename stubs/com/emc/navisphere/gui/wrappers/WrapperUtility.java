// Stand-in for the Navisphere wrapper utilities.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviValue;

public class WrapperUtility
{
    /** The object that a method answered; the model's objects need no copy. */
    public static INaviObject CopyObjectFromValue(INaviValue value, String className)
    {
        return value.getAsObject();
    }
}
