// Stand-in for the Navisphere CIM object interface; ModelObject implements it over the array description.
package com.emc.navisphere.commapi.interfaces;

import com.emc.navisphere.commapi.util.NaviAPIException;
import com.emc.navisphere.commapi.util.ParamArrayList;

public interface INaviObject
{
    INaviProperty getPropertyByName(String name);

    INaviInstanceName getInstanceName();

    /** Invokes a method of the object; its output parameters are added to outParams. */
    INaviValue executeMethod(String name, INaviActualParameter[] inParams, ParamArrayList outParams);

    /** Fetches the properties again from the management server. */
    void refreshProperties(String[] properties) throws NaviAPIException;
}
