// Stand-in for the Navisphere wrapper of EM_SA, the event monitor agent of one SP of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEM_SA extends JEV_Wrapper
{
    public JEM_SA(INaviObject obj)
    {
        super(obj);
    }

    public String HostName()
    {
        return _obj.getString("HostName");
    }

    /**
     * @param numEvents gets the number of events in the SP's log: the EM_Event objects with the agent's HostName
     */
    public JEV_ERROR GetNumberOfEvents(long[] numEvents, boolean bRefresh)
    {
        numEvents[0] = _related("EM_Event", JEM_Event::new, new JEM_Event[0], "HostName").length;
        return new JEV_ERROR(_obj.getSystem().newError(true, ""));
    }

    /**
     * Saves the monitor's configuration (the stand-in applies its changes at once).
     * @return failure with the agent's SaveError where it gives one, success otherwise
     */
    public JEV_ERROR SaveConfiguration()
    {
        String why = _obj.getPropertyByName("SaveError") == null ? null : _obj.getString("SaveError");
        return new JEV_ERROR(_obj.getSystem().newError(why == null, (why == null) ? "" : why));
    }
}
