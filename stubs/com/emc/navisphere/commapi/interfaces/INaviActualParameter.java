// Stand-in for the Navisphere interface of a method parameter: a name and a value.
package com.emc.navisphere.commapi.interfaces;

public interface INaviActualParameter
{
    String getName();

    INaviValue getValue();
}
