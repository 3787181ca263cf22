// Stand-in for the Navisphere wrapper of Navi_MirrorSource, over one mirror (its primary image) of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_MirrorSource extends JEV_Wrapper
{
    public JNavi_MirrorSource(INaviObject obj)
    {
        super(obj);
    }

    public String Name()
    {
        return _obj.getString("Name");
    }

    /** The storage system that holds the mirror: the model's subsystem. */
    public JEV_Subsystem GetParentSubsystem()
    {
        return new JEV_Subsystem(_obj.getObjects("EV_Subsystem").get(0));
    }

    /** The secondary images of the mirror: the Navi_SecondaryMirrorImage objects with its MirrorWWN; null when there is none. */
    public JNavi_SecondaryMirrorImage[] Navi_MirrorSourceHasSecondary(String[] properties)
    {
        JNavi_SecondaryMirrorImage[] images = _related("Navi_SecondaryMirrorImage", JNavi_SecondaryMirrorImage::new,
                                                       new JNavi_SecondaryMirrorImage[0], "MirrorWWN");
        return images.length == 0 ? null : images;
    }
}
