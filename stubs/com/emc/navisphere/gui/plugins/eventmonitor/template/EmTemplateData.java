// Stand-in for the Event Monitor's template data: the name, events and responses of an event template, saved as an EM_Profile object of the model.
package com.emc.navisphere.gui.plugins.eventmonitor.template;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.eventmonitor.misc.EmUtil;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmTemplateData
{
    private final String _templateName;
    private String _events;
    private String _responses;
    private boolean _confirm = true;

    /** The data of a template read from a file. */
    public EmTemplateData(String templateName, String events, String responses)
    {
        _templateName = templateName;
        _events = events;
        _responses = responses;
    }

    /** The data of the template of a profile; its events and responses are read by the retrieve methods. */
    public EmTemplateData(INaviObject profileObj)
    {
        this(((ModelObject)profileObj).getString("Name"), "", "");
    }

    public String getTemplateName()
    {
        return _templateName;
    }

    /** Takes the events of the profile. */
    public void retrieveEventsData(INaviObject profileObj)
    {
        _events = ((ModelObject)profileObj).getString("Events");
    }

    /** Takes the responses of the profile. */
    public void retrieveResponseData(INaviObject profileObj)
    {
        _responses = ((ModelObject)profileObj).getString("Responses");
    }

    /** Whether saving asks the user to confirm the replacing of a profile of the same name. */
    public void setConfirmState(boolean confirm)
    {
        _confirm = confirm;
    }

    /**
     * Saves the template as the profile of its name, replacing one that is there.
     * @return false when a profile of that name is there and a confirmation is asked, which the stand-in host cannot give
     */
    public boolean saveData()
    {
        ModelObject profile = (ModelObject)new EmUtil().getProfileByName(_templateName);
        if (profile != null && _confirm) {
            return false;
        }
        if (profile == null) {
            Map<String, String> properties = new LinkedHashMap<String, String>();
            properties.put("Name", _templateName);
            profile = StorageSystem.get().addObject("EM_Profile", properties);
        }
        profile.set("Events", _events);
        profile.set("Responses", _responses);
        return true;
    }
}
