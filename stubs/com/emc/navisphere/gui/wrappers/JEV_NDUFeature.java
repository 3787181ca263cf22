// Stand-in for the Navisphere wrapper of the NDU feature (EV_NDUFeature), which commits the packages of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

import java.util.Arrays;
import java.util.List;

public class JEV_NDUFeature extends JEV_Wrapper
{
    public JEV_NDUFeature(INaviObject obj)
    {
        super(obj);
    }

    /**
     * Commits the packages of those names on the storage system, and the hidden packages along with
     * them: they no longer require a commit.
     * @param spSuffix the SP that the commit goes through: 0 SP A, 1 SP B (NDUHelper.getSPDeviceSuffix)
     */
    public JEV_ERROR CommitSoftwarePackages(String[] names, int spSuffix)
    {
        if (spSuffix < 0 || spSuffix >= _obj.getObjects("EV_SPDevice").size()) {
            return new JEV_ERROR(_obj.getSystem().newError(false, "No SP " + spSuffix));
        }
        List<ModelObject> pkgs = _obj.getObjects("EV_NDUSoftwarePackage");
        for (String name : names) {
            if (pkgs.stream().noneMatch(p -> p.getString("Name").equals(name))) {
                return new JEV_ERROR(_obj.getSystem().newError(false, "No package " + name));
            }
        }
        List<String> named = Arrays.asList(names);
        pkgs.stream().filter(p -> named.contains(p.getString("Name")) || p.getPropertyByName("IsHidden") != null && p.getBoolean("IsHidden"))
            .forEach(p -> p.set("IsCommitRequired", "false"));
        return new JEV_ERROR(_obj.getSystem().newError(true, ""));
    }
}
