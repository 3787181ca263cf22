// Stand-in for the Navisphere factory of the EM_SPEvent wrapper.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEM_SPEventFactory
{
    /**
     * @return the SP event view of the event, null when the event does not give the properties: it is no SP event
     */
    public static JEM_SPEvent Create(INaviObject obj, String[] properties)
    {
        for (String property : properties) {
            if (obj.getPropertyByName(property) == null) {
                return null;
            }
        }
        return new JEM_SPEvent(obj);
    }
}
