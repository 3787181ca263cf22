// Stand-in for the MirrorView/A plug-in's utility: finds a mirror's secondary image on the storage system that masters the mirror.
package com.emc.navisphere.gui.plugins.mirrorview.FAR;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.services.SubsystemFeatureManager.SubsystemFeatureCacheManager;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.gui.wrappers.JEV_Wrapper;
import com.emc.navisphere.gui.wrappers.JNavi_MirrorFeature;
import com.emc.navisphere.gui.wrappers.JNavi_MirrorSource;
import com.emc.navisphere.gui.wrappers.JNavi_PMFeatureFactory;
import com.emc.navisphere.gui.wrappers.JNavi_SecondaryMirrorImage;
import com.emc.navisphere.host.ModelObject;

public class PeriodicViewUtility
{
    /** The mirror feature of the subsystem whose mirrors this utility serves: MirrorView/A (Navi_PMFeature); null when it has none. */
    public JNavi_MirrorFeature GetRMFeature(JEV_Subsystem subsystem)
    {
        INaviObject feature = SubsystemFeatureCacheManager.getInstance().getSubsystemFeatureByName(subsystem.getNaviObject(), "Navi_PMFeature");
        return feature == null ? null : JNavi_PMFeatureFactory.Create(feature, null);
    }

    /**
     * @return the instance of the secondary image on the master storage system: the image with its
     *         ImageWWN among the mirror (same MirrorWWN) of the master's mirror feature; null when it has none
     */
    public JNavi_SecondaryMirrorImage GetMasterMirrorImageInstance(JEV_Subsystem master, JNavi_MirrorSource source,
                                                                   JNavi_SecondaryMirrorImage image)
    {
        JNavi_MirrorFeature feature = GetRMFeature(master);
        JNavi_MirrorSource[] sources = feature == null ? null : feature.Navi_MirrorFeatureHasSource(new String[] {"MirrorWWN"});
        for (int i = 0; sources != null && i < sources.length; i++) {
            JNavi_SecondaryMirrorImage[] images = _wwn(sources[i], "MirrorWWN").equals(_wwn(source, "MirrorWWN"))
                ? sources[i].Navi_MirrorSourceHasSecondary(new String[] {"ImageWWN"}) : null;
            for (int j = 0; images != null && j < images.length; j++) {
                if (_wwn(images[j], "ImageWWN").equals(_wwn(image, "ImageWWN"))) {
                    return images[j];
                }
            }
        }
        return null;
    }

    private static String _wwn(JEV_Wrapper wrapper, String name)
    {
        return ((ModelObject)wrapper.getNaviObject()).getString(name);
    }
}
