// Stand-in for the Navisphere wrapper of Navi_PMSecondaryImage, over one secondary image of an asynchronous mirror of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_PMSecondaryImage extends JNavi_SecondaryMirrorImage
{
    public JNavi_PMSecondaryImage(INaviObject obj)
    {
        super(obj);
    }

    public boolean IsSystemFractured()
    {
        return _obj.getBoolean("IsSystemFractured");
    }

    /** The minutes until the next periodic update. */
    public long TimeUntilNextUpdate()
    {
        return _obj.getLong("TimeUntilNextUpdate");
    }

    /** The update type codes, given comma-separated. */
    public String[] UpdateType()
    {
        return _obj.getString("UpdateType").trim().split("\\s*,\\s*");
    }
}
