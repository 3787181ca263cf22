// Stand-in for the Navisphere list of method parameters, which a method fills with its output parameters.
package com.emc.navisphere.commapi.util;

import com.emc.navisphere.commapi.interfaces.INaviActualParameter;

import java.util.ArrayList;

public class ParamArrayList extends ArrayList<INaviActualParameter>
{
}
