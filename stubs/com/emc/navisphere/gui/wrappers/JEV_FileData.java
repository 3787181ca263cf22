// Stand-in for the Navisphere wrapper of EV_FileData, one file on an SP of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_FileData extends JEV_Wrapper
{
    public JEV_FileData(INaviObject obj)
    {
        super(obj);
    }

    public String Filename()
    {
        return _obj.getString("Filename");
    }

    /** When the file was last changed, in seconds, as the SP's SystemTime. */
    public long LastModifiedTime()
    {
        return _obj.getLong("LastModifiedTime");
    }
}
