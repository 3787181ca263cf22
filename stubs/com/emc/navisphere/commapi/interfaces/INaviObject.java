// Stand-in for the Navisphere CIM object interface; ModelObject implements it over the array description.
package com.emc.navisphere.commapi.interfaces;

public interface INaviObject
{
    INaviProperty getPropertyByName(String name);
}
