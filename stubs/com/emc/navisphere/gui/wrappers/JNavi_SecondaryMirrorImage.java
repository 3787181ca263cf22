// Stand-in for the Navisphere wrapper of Navi_SecondaryMirrorImage, over one secondary image of a mirror of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_SecondaryMirrorImage extends JEV_Wrapper
{
    public JNavi_SecondaryMirrorImage(INaviObject obj)
    {
        super(obj);
    }

    public int ImageState()
    {
        return (int)_obj.getLong("ImageState");
    }

    public int ImageCondition()
    {
        return (int)_obj.getLong("ImageCondition");
    }

    public int RecoveryPolicy()
    {
        return (int)_obj.getLong("RecoveryPolicy");
    }
}
