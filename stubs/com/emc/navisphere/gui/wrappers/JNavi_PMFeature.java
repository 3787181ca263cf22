// Stand-in for the Navisphere wrapper of the MirrorView/A feature (Navi_PMFeature), over its object in the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_PMFeature extends JNavi_MirrorFeature
{
    public JNavi_PMFeature(INaviObject obj)
    {
        super(obj);
    }
}
