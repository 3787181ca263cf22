// Stand-in for the Navisphere API exception: a call to the management server failed.
package com.emc.navisphere.commapi.util;

public class NaviAPIException extends Exception
{
    public NaviAPIException(String msg)
    {
        super(msg);
    }
}
