// Stand-in for the Navisphere wrapper of the expandable subsystem: the subsystem object with its enclosure parts.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_ExpandableSubsystem extends JEV_Wrapper
{
    public JEV_ExpandableSubsystem(INaviObject obj)
    {
        super(obj);
    }

    /** The resumes of the parts of one type: the EV_Resume objects with that ResumeType. */
    public JEV_Resume[] GetResumeList(long resumeType)
    {
        return _obj.getObjects("EV_Resume").stream().filter(o -> o.getLong("ResumeType") == resumeType)
                .map(JEV_Resume::new).toList().toArray(new JEV_Resume[0]);
    }
}
