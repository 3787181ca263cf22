// Stand-in for the Navisphere wrapper of EM_Event, one event of an SP's event log in the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEM_Event extends JEV_Wrapper
{
    /** The names of the severities 1 to 4. */
    private static final String[] SEVERITIES = { "Information", "Warning", "Error", "Critical Error" };

    public JEM_Event(INaviObject obj)
    {
        super(obj);
    }

    /** The event code, decimal or hexadecimal (0x...). */
    public long EventCode()
    {
        return Long.decode(_obj.getString("EventCode").trim());
    }

    public String EventText()
    {
        return _obj.getString("EventText");
    }

    /** The SP's time of the event: seconds since 1970, UTC. */
    public long TimeStamp()
    {
        return _obj.getLong("TimeStamp");
    }

    /** The name of EventSeverity: 1 information, 2 warning, 3 error, 4 critical error. */
    public String EventSeverityAsString()
    {
        return SEVERITIES[(int)_obj.getLong("EventSeverity") - 1];
    }

    /** The device that the event is about. */
    public String DeviceAsString()
    {
        return _obj.getString("Device");
    }
}
