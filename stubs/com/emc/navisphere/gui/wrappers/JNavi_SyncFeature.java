// Stand-in for the Navisphere wrapper of the MirrorView/S feature (Navi_SyncFeature, EV_RemoteMirrorFeature before 6.7.0).
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_SyncFeature extends JNavi_MirrorFeature
{
    public JNavi_SyncFeature(INaviObject obj)
    {
        super(obj);
    }
}
