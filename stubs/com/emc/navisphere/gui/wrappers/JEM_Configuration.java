// Stand-in for the Navisphere wrapper of EM_Configuration, the configuration of one event monitor: its event profiles and their mappings to storage systems.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JEM_Configuration extends JEV_Wrapper
{
    public JEM_Configuration(INaviObject obj)
    {
        super(obj);
    }

    public boolean DoesGroupTemplateExist()
    {
        return _obj.getBoolean("DoesGroupTemplateExist");
    }

    public void SetDoesGroupTemplateExist(boolean exists)
    {
        _obj.set("DoesGroupTemplateExist", String.valueOf(exists));
    }

    public String GroupTemplateName()
    {
        return _obj.getString("GroupTemplateName");
    }

    public void SetGroupTemplateName(String name)
    {
        _obj.set("GroupTemplateName", name);
    }

    /** The names of the event profiles loaded on the monitor: its Profiles, comma-separated. */
    public List<String> Profiles()
    {
        return _list("Profiles");
    }

    /** The mappings of storage systems to profiles: its Mappings, comma-separated, each as subsystem=profile. */
    public List<String> Mappings()
    {
        return _list("Mappings");
    }

    /** @return whether the mapping was there */
    public boolean RemoveMapping(String subsystem, String profile)
    {
        return _change("Mappings", subsystem + "=" + profile, false);
    }

    /** @return whether the mapping was not there yet */
    public boolean AddMapping(String subsystem, String profile)
    {
        return _change("Mappings", subsystem + "=" + profile, true);
    }

    /** @return whether the profile was loaded */
    public boolean RemoveEventProfile(String profile)
    {
        return _change("Profiles", profile, false);
    }

    /** Loads the profile on the monitor. @return whether it was not loaded yet */
    public boolean AddEventProfile(String profile)
    {
        return _change("Profiles", profile, true);
    }

    private List<String> _list(String name)
    {
        List<String> list = new ArrayList<String>();
        for (String item : Arrays.asList(_obj.getString(name).split(","))) {
            if (!item.isBlank()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    private boolean _change(String name, String item, boolean add)
    {
        List<String> list = _list(name);
        boolean changed = add ? !list.contains(item) && list.add(item) : list.remove(item);
        _obj.set(name, String.join(",", list));
        return changed;
    }
}
