// Stand-in for the Navisphere wrapper of a MirrorView feature (Navi_MirrorFeature), over its object in the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JNavi_MirrorFeature extends JEV_Wrapper
{
    public JNavi_MirrorFeature(INaviObject obj)
    {
        super(obj);
    }

    public boolean IsEnabled()
    {
        return _obj.getBoolean("IsEnabled");
    }

    /** The mirrors of the feature: the Navi_MirrorSource objects whose MirrorFeature is the feature's class; null when there is none. */
    public JNavi_MirrorSource[] Navi_MirrorFeatureHasSource(String[] properties)
    {
        JNavi_MirrorSource[] sources = _obj.getObjects("Navi_MirrorSource").stream()
                .filter(o -> o.getString("MirrorFeature").equals(_obj.getClassName()))
                .map(JNavi_MirrorSource::new).toArray(JNavi_MirrorSource[]::new);
        return sources.length == 0 ? null : sources;
    }
}
